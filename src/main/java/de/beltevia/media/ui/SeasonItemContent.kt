/*
 * Renders one row of the seasons list from its index. The season brief at that index becomes a
 * PosterCard with a title, a metadata line, a watched flag and a menu target. The click handler is
 * remembered per app, series and brief, so recomposition reuses the same handler.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.SeasonBrief
import de.beltevia.media.api.Series

/** Item content of the seasons list: one [PosterCard] per season that opens the season screen. */
internal class SeasonItemContent(
    private val items: List<SeasonBrief>,
    private val series: Series,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val b = items[index]
        // Season 0 falls back to "Specials" and any other season to "Staffel N". With year 2020
        // and 8 episodes, meta reads "2020 · 8 Folgen". A season with no episodes is never marked
        // watched.
        PosterCard(
            title = b.name ?: if (b.number == 0) "Specials" else "Staffel ${b.number}",
            meta = listOfNotNull(b.year?.toString(), "${b.episodeCount} Folgen").joinToString(" · "),
            posterUrl = b.posterUrl,
            watched = b.episodeCount > 0 && b.watchedCount >= b.episodeCount,
            menu = MenuTarget(
                "season", b.id, "${series.title} · ${b.name ?: if (b.number == 0) "Specials" else "Staffel ${b.number}"}",
                seriesId = series.id, seriesTitle = series.title, seasonNumber = b.number,
                watched = b.episodeCount > 0 && b.watchedCount >= b.episodeCount,
            ),
            onClick = remember(app, series, b) { OpenSeasonAction(app, series, b) },
        )
    }
}
