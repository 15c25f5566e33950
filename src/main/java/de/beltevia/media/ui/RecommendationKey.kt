/*
 * Builds an item's key string by appending its id to the row's key.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.RecoRow

internal class RecommendationKey(private val row: RecoRow) : ((CatalogItem) -> Any) {
    override fun invoke(item: CatalogItem): String {
        return row.key + item.id
    }
}
