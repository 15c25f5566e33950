/*
 * Draws the catalog item at a given index of a similar-items row as a PosterCard. The card's
 * title, meta, poster, watched flag, menu and series counts all come from that item.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

class SimilarRowItem(
    private val items: List<CatalogItem>,
    private val app: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = this.items[index]
        // The click action is remembered per app and item, so a new one is built only when either
        // changes.
        PosterCard(
            title = item.title,
            meta = item.meta(),
            posterUrl = item.posterUrl,
            watched = item.watched,
            menu = item.menu(),
            seriesCounts = item.seriesCounts(),
            onClick = remember(this.app, item) { OpenCatalogItemAction(this.app, item) }
        )
    }
}
