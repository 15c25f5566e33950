/*
 * Maps a list index to its item's content type via contentType.
 */
package de.beltevia.media.ui

class ItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
