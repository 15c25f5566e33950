/*
 * Turns a per-item content-type function into a lookup by list index; an index outside items
 * throws.
 */
package de.beltevia.media.ui

@Suppress("NOTHING_TO_INLINE")
class HomeItemContentType<T>(private val contentType: (item: T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
