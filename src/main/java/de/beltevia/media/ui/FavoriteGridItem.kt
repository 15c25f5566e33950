/*
 * Renders the favorite at a grid index as a poster card. Its meta line and episode progress are
 * built from the media type, and a click opens the screen that OpenFavoriteVideo picks for it.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.beltevia.media.AppState
import de.beltevia.media.api.FavoriteVideo

internal class FavoriteGridItem(
    private val items: List<FavoriteVideo>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val v = items[index]
        val seriesLike = v.mediaType == "series"
        // For a series, 2019 with one season gives "2019 · 1 Staffel". An episode with no season
        // number shows "S? E…".
        val meta = if (seriesLike) {
            listOfNotNull(
                v.year?.toString(),
                v.seasonCount?.let { "$it ${if (it == 1) "Staffel" else "Staffeln"}" },
            ).joinToString(" · ")
        } else if (v.mediaType == "episode") {
            listOfNotNull(
                v.seriesTitle,
                "S${v.seasonNumber ?: "?"} E${v.episodeNumber ?: "?"}",
            ).joinToString(" · ")
        } else {
            v.year?.toString()
        }
        // Progress counts are shown only for series that have both an episode count and a watched
        // count.
        val seriesCounts = if (!seriesLike || v.episodeCount == null || v.watchedEpisodes == null) {
            null
        } else {
            SeriesCounts(
                v.watchedEpisodes!!,
                v.episodeCount!!,
                v.videoId,
            )
        }
        // A series never shows the watched flag; remember keeps one click handler per app and
        // video.
        GridPosterCard(
            title = v.title,
            meta = meta,
            posterUrl = v.posterUrl,
            watched = !seriesLike && v.watched,
            onClick = remember(app, v) { OpenFavoriteVideo(app, v) },
            seriesCounts = seriesCounts,
        )
    }
}
