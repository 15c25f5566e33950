/*
 * Renders one catalog item as a grid poster card and pushes that item's detail screen when it is
 * tapped.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

@Composable
internal fun LazyGridItemScope.PeopleScreenGridItem(
    app: AppState,
    items: List<CatalogItem>,
    index: Int,
) {
    val item = items[index]
    // Keyed on app and item, so the click lambda is rebuilt only when either of them changes.
    val onClick = remember(app, item) {
        { app.nav.push(item.detailScreen()) }
    }
    GridPosterCard(
        title = item.title,
        meta = item.meta(),
        posterUrl = item.posterUrl,
        watched = item.watched,
        menu = item.menu(),
        seriesCounts = item.seriesCounts(),
        onClick = onClick,
    )
}
