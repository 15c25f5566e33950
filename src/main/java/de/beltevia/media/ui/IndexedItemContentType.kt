package de.beltevia.media.ui

class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at this index, so the index must be within the list's bounds.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
