package de.beltevia.media.ui

class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException before the key function runs.
     */
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
