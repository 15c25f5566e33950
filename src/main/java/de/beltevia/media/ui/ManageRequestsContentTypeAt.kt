/*
 * Maps a list index to the content type of the group at that position.
 */
package de.beltevia.media.ui

internal class ManageRequestsContentTypeAt(
    val contentType: (WishGroup) -> Any?,
    val items: List<WishGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
