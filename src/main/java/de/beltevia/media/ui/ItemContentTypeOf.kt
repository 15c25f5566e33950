/*
 * Maps a list index to the content type of that item.
 */
package de.beltevia.media.ui

private class ItemContentTypeOf(private val contentType: (Any) -> String?, private val items: List<Any>) : (Int) -> String? {
    override fun invoke(index: Int): String? = contentType(items[index])
}
