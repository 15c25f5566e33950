/*
 * Adapts a per-video content-type lambda to the grid's index-based callback by looking up
 * items[index].
 */
package de.beltevia.media.ui

import de.beltevia.media.api.ListVideo

internal class UserListItemContentType(
    private val contentType: (ListVideo) -> Any?,
    private val items: List<ListVideo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
