/*
 * Draws one search-grid cell by casting the entry at the index to CatalogItem and showing it as a
 * GridPosterCard; a click pushes the item's screen onto app.nav.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

class SearchMoviePosterContent(
    private val items: List<Any?>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Fails if the entry is null or not a CatalogItem, so items must hold only catalog items
        // here.
        val c = items[index] as CatalogItem
        GridPosterCard(
            title = c.title,
            meta = c.meta(),
            posterUrl = c.posterUrl,
            watched = c.watched,
            menu = c.menu(),
            seriesCounts = c.seriesCounts(),
            onClick = SearchOpenAction(app, c),
        )
    }
}
