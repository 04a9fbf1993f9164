package gr.peldero.hellas.ui.screens

// Content type for every conversation item: none.
object ConversationNullKey : (Any?) -> Void? { override fun invoke(it: Any?): Void? = null }
