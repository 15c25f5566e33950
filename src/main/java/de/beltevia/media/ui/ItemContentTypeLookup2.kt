/*
 * Maps a list index to the content type of the session at that index.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.PlaySession

private class ItemContentTypeLookup2(
    private val contentType: (PlaySession) -> Any?,
    private val items: List<PlaySession>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
