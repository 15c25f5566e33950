/*
 * Maps an index into items to the key that the key function gives that item.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

class LibraryScreenItemKey(private val key: (CatalogItem) -> Any, private val items: List<CatalogItem>) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
