/*
 * Maps a lazy list index to the key of the catalog item there.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

class SimilarRowKey(
    private val key: (CatalogItem) -> Any,
    private val items: List<CatalogItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
