/*
 * Turns a per-item content type function into a lookup by index.
 */
package de.beltevia.media.player

class TrackItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
