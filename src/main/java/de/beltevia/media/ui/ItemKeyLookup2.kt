/*
 * Maps a list index to the non-null key of the session there.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.PlaySession

private class ItemKeyLookup2(
    private val key: (PlaySession) -> Any,
    private val items: List<PlaySession>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
