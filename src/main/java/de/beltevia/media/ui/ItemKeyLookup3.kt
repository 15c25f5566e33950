/*
 * Turns a list index into the key computed for the session at it.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.PlaySession

private class ItemKeyLookup3(
    private val key: (PlaySession) -> Any,
    private val items: List<PlaySession>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
