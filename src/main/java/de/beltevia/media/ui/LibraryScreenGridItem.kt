/*
 * Renders the catalog item at an index as a poster card whose click pushes the item's screen onto
 * app navigation.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

class LibraryScreenGridItem(private val items: List<CatalogItem>, private val app: AppState) {
    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        val it = items[index]
        // The click handler is remembered per app and item, so recompositions reuse it.
        GridPosterCard(
            it.title,
            it.meta(),
            it.posterUrl,
            it.watched,
            it.menu(),
            it.seriesCounts(),
            remember(app, it) { LibraryScreenOpenItem(app, it) },
        )
    }
}
