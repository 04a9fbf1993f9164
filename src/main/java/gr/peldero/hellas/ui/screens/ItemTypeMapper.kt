package gr.peldero.hellas.ui.screens

// Content type for itemsIndexed: reads the item at the index and gives no content type.
class ItemTypeMapper(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws. Every item gets a null type.
        items[i]
        return null
    }
}
