/*
 * Adapts a per-item content-type function to index form by passing it items[index].
 */
package de.beltevia.media.ui

class SearchSeriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
