/*
 * Turns a per-item key function into a lookup by index into items.
 */
package de.beltevia.media.player

class TrackItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
