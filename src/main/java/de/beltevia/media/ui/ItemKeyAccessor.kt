package de.beltevia.media.ui

/**
 * The index must lie within items, or List.get throws IndexOutOfBoundsException.
 */
class ItemKeyAccessor(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /** Returns the key of the item at the given index.*/
    override fun invoke(index: Int): Any = key(items[index])
}
