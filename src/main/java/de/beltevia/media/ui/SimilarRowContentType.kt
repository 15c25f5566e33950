/*
 * Maps a lazy list index to the content type computed for the catalog item there.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

class SimilarRowContentType(
    private val contentType: (CatalogItem) -> Any?,
    private val items: List<CatalogItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
