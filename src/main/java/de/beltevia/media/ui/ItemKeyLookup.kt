package de.beltevia.media.ui

import de.beltevia.media.api.PlaySession

/** Key-Lambda: bildet einen Index über [key] auf das Element aus [items] ab. */
private class ItemKeyLookup(
    private val key: (PlaySession) -> Any,
    private val items: List<PlaySession>,
) : (Int) -> Any? {
    /**
     * index must lie within [items], or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
