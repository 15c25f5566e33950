package de.beltevia.media.ui

import de.beltevia.media.api.PlaySession

/**
 * Content-Type-Lambda: bildet einen Index über [contentType] auf das Element aus [items] ab.
 * Maps an item index to the content type of the item at that index.
 */
class ItemContentTypeLookup(
    private val contentType: (PlaySession) -> Any?,
    private val items: List<PlaySession>,
) : (Int) -> Any? {
    /**
     * index must lie within [items]. The result may be null when [contentType] returns null.
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
