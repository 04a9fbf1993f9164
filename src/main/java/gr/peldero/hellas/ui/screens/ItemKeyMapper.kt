package gr.peldero.hellas.ui.screens

// Item key for itemsIndexed: passes the index and the item at it to the key function.
class ItemKeyMapper(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(i: Int): Any? = key(i, items[i])
}
