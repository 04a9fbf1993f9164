/*
 * Turns a per-item message key function into a lookup by list index.
 */
package gr.peldero.hellas.ui.screens

class MessageKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
