package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

// Poster card inside a recommendation row; the subtitle prefers the recommendation reason.
internal class RecommendationsPosterContent(
    private val app: AppState,
) {
    /**
     * Only a null reason falls back to c.meta(); a blank reason is shown as is. The menu is flagged
     * as a recommendation.
     */
    @Composable
    operator fun invoke(
        c: CatalogItem,
    ): Unit = PosterCard(
        title = c.title,
        meta = c.reason ?: c.meta(),
        posterUrl = c.posterUrl,
        watched = c.watched,
        menu = c.menu().copy(rateable = true),
        seriesCounts = c.seriesCounts(),
        onClick = RecommendationsOpenItem(app, c),
    )
}
