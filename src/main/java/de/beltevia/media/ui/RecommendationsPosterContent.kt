package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

// Poster card inside a recommendation row; the subtitle prefers the recommendation reason.
internal class RecommendationsPosterContent(
    private val app: AppState,
) : @Composable (CatalogItem) -> Unit {
    /**
     * Only a null reason falls back to meta(c); a blank reason is shown as is. The menu is flagged
     * as a recommendation.
     */
    @Composable
    override fun invoke(
        c: CatalogItem,
    ): Unit = PosterCard(
        title = c.title,
        subtitle = c.reason ?: meta(c),
        posterUrl = c.posterUrl,
        watched = c.watched,
        menu = menu(c).copy(isReco = true),
        seriesProgress = seriesCounts(c),
        onClick = PosterClickAction(app, c),
    )
}
