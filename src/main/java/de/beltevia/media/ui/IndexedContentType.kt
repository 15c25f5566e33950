/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package de.beltevia.media.ui

private fun <T : Any> IndexedContentType(
    items: List<T>,
    contentType: (T) -> Any?,
) = { index: Int -> contentType(items[index]) }
