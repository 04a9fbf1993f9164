/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package gr.peldero.hellas.ui.screens

class ConversationTypeAt(private val ct: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = ct(items[i])
}
