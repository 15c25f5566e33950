/*
 * Turns a content-type function that takes an item into one that takes an index, by reading the
 * item at that index from items.
 */
package de.beltevia.media.ui

class PersonGridContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
