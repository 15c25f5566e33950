/*
 * Maps a list index to the content type that contentType gives the item at that index.
 */
package de.beltevia.media.ui

internal class AdminGenresItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
