/*
 * Maps an index into items to the content type of the catalog item there.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

class LibraryScreenContentType(
    private val contentType: (CatalogItem) -> Any?,
    private val items: List<CatalogItem>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
