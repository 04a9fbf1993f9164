/*
 * A key function that ignores its argument and always returns null.
 */
package gr.peldero.hellas.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
