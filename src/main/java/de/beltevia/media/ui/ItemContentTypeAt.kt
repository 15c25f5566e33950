package de.beltevia.media.ui

/**
 * Maps an index to its item's content type; index must be within items.
 * Per-index content type: applies [contentType] to the item at the given index.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
