package de.beltevia.media.ui

/**
 * Maps an item index to the key of the item at that index.
 */
private class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
