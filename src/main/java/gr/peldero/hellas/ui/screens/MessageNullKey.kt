package gr.peldero.hellas.ui.screens

// Content type for every starred message item: none.
object MessageNullKey : (Any?) -> Void? { override fun invoke(it: Any?): Void? = null }
