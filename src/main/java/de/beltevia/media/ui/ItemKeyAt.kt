package de.beltevia.media.ui

/**
 * Adapts a per-item key function to a lookup by index.
 * Per-index key: applies [key] to the item at the given index.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
