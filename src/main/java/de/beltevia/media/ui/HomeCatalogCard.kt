/*
 * Draws a catalog item as a poster card, taking its meta text, menu and series counts from the
 * item's meta(), menu() and seriesCounts(). The click handler is remembered per app and item, so
 * it is rebuilt only when either of them changes.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class HomeCatalogCard(
    private val app: AppState,
) {
    @Composable
    operator fun invoke(item: CatalogItem) {
        PosterCard(
            title = item.title,
            meta = item.meta(),
            posterUrl = item.posterUrl,
            watched = item.watched,
            menu = item.menu(),
            seriesCounts = item.seriesCounts(),
            onClick = remember(app, item) { OpenCatalogItem(app, item) },
        )
    }
}
