package de.beltevia.media.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Season

// Loads one season of a series and shows it once loaded; reloads when the app's refresh tick changes.
@Composable
fun SeasonScreen(seriesId: String, number: Int) {
    val state = LocalApp.current
    val info = LocalLayout.current
    // Changing the series, season number or refresh tick starts a new load.
    LoadableContent(rememberLoad(seriesId, number, state.refreshTick) {
        state.api.get<Season>("/api/series/$seriesId/seasons/$number")
    }) { se -> SeasonContent(info, seriesId, state, se) }
}

// Playback starts at the first unwatched episode, or at the first episode if all are watched.
@Composable
private fun SeasonContent(info: LayoutInfo, seriesId: String, state: AppState, se: Season) {
    // Null only when the season has no episodes, which hides the play button.
    val firstUnwatched = se.episodes.firstOrNull { !it.watched } ?: se.episodes.firstOrNull()
    DetailScaffold(
        backdrop = se.series.backdropUrl,
        poster = se.posterUrl ?: se.series.posterUrl,
        navigation = false,
        title = se.series.title,
        subtitle = se.name ?: if (se.number == 0) "Specials" else "Staffel ${se.number}",
        details = listOf(listOfNotNull(se.year?.toString(), "${se.episodes.size} Folgen").joinToString(" · ")),
        emptyList(),
        actions = {
            if (firstUnwatched != null) PlayButton("Abspielen: Folge ${firstUnwatched.episodeNumber}") {
                // The player is pushed so back returns here, while season buttons replace this
                // screen, so back skips sibling seasons.
                state.nav.push(Screen.Player(firstUnwatched.id)) }
            se.prevSeason?.let { p -> NOutlinedButton({ state.nav.replace(Screen.Season(seriesId, p)) }) { Text("‹ Staffel $p") } }
            se.nextSeason?.let { n -> NOutlinedButton({ state.nav.replace(Screen.Season(seriesId, n)) }) { Text("Staffel $n ›") } }
        },
        description = se.description,
        null,
        synopsis = { seasonScaffold(se, info, seriesId, this) },
    )
}

private fun seasonScaffold(s: Season, info: LayoutInfo, seriesId: String, scope: LazyListScope) {
    // No episodes means no header either.
    if (s.episodes.isEmpty()) return
    scope.item { Text("Folgen", style = NoccaType.headline, color = FrKing,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) }
    // Episode ids are the list keys, so they must be unique within a season; the index only drives
    // the row animation.
    scope.itemsIndexed(s.episodes, key = { _, e -> e.id }) { i, e -> AnimatedRow(i) { EpisodeRow(info, seriesId, e) } }
}
