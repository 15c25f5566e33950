package de.beltevia.media.ui

/**
 * The index must lie within items, or List.get throws IndexOutOfBoundsException.
 */
class ItemContentTypeAccessor(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /** Returns the content type of the item at the given index, see [ItemKeyAccessor].*/
    override fun invoke(index: Int): Any = contentType(items[index])
}
