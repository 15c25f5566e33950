package de.beltevia.media.ui

import de.beltevia.media.api.PlaySession

/**
 * Key-Lambda: bildet einen Index über [key] auf das Element aus [items] ab.
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyLookup(
    private val key: (PlaySession) -> Any,
    private val items: List<PlaySession>,
) : (Int) -> Any? {
    /**
     * index must lie within [items], or items[index] throws IndexOutOfBoundsException.
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
