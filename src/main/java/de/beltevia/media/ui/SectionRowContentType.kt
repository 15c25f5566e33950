/*
 * Maps an index to the content type of that list item.
 */
package de.beltevia.media.ui

class SectionRowContentType<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
