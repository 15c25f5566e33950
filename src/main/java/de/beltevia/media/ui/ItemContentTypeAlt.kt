/*
 * Resolves the content type of the item at a given list index.
 */
package de.beltevia.media.ui

class ItemContentTypeAlt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
