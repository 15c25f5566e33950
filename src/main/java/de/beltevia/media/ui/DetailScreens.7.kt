package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Series
import kotlinx.coroutines.launch

// ============================================================ Series

@Composable private fun SeriesScreen(appState: AppState, id: Int) {
    val layoutInfo = rememberLayoutInfo()
    // State is keyed on id, so switching to another series starts from empty, loading and
    // error-free values.
    var series by remember(id) { mutableStateOf<Series?>(null) }
    var loading by remember(id) { mutableStateOf(true) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Restarts whenever id changes; a load still running for the previous id is cancelled with the
    // effect.
    LaunchedEffect(id) {
        loading = true
        error = null
        try { series = appState.api.getSeries(id) }
        catch (e: Exception) { error = e.message ?: "Konnte Serie nicht laden" }
        finally { loading = false }
    }

    when {
        // Loading is checked first, so a retry hides the old series or error until the new result
        // arrives.
        loading -> Loading()
        error != null -> ErrorView(error ?: "Fehler", onRetry = {
            scope.launch {
                loading = true; error = null
                try { series = appState.api.getSeries(id) }
                catch (e: Exception) { error = e.message } finally { loading = false }
            }
        })
        series == null -> EmptyView("Serie nicht gefunden")
        else -> {
            // Not null here because the previous branch handles null.
            val s = series!!
            // Keyed on the loaded Series, so a reload re-reads isFavorite instead of keeping the
            // old toggle.
            var isFav by remember(s) { mutableStateOf(s.isFavorite) }
            var showImprove by remember { mutableStateOf(false) }
            if (showImprove) {
                ImproveDialog(
                    null, mediaId = s.id, mediaTitle = s.title,
                    onDismiss = { showImprove = false },
                )
            }
            DetailScaffold(
                backdropUrl = s.backdropUrl,
                posterUrl = s.posterUrl,
                false,
                null,
                title = s.title,
                meta = listOfNotNull(
                    listOfNotNull(
                        s.year?.toString(),
                        "${s.seasons.size} Staffeln",
                        "${s.episodeCount} Folgen",
                    ).joinToString(" · "),
                    s.studios.takeIf { it.isNotEmpty() }?.let { "Sender: " + it.joinToString(", ") },
                ),
                genres = s.genres,
                actions = {
                    s.nextEpisode?.let { ep ->
                        val label = if (ep.positionSeconds > 60)
                            "Weiter: S${ep.seasonNumber} E${ep.episodeNumber}"
                        else "Abspielen: S${ep.seasonNumber} E${ep.episodeNumber}"
                        // The label above reads "Weiter" once more than 60 seconds of the episode
                        // have been played.
                        PlayButton(label) { appState.nav.push(Screen.Player(ep.id)) }
                    }
                    if (appState.me?.isAdmin == true) {
                        NOutlinedButton(
                            onClick = { appState.nav.push(Screen.AdminSeries(s.id)) },
                            content = { Text("Verwalten") },
                        )
                    }
                    FavoriteButton(isFav) {
                        scope.launch {
                            runCatching {
                                if (isFav) appState.api.unfavoriteSeries(s.id)
                                else appState.api.favoriteSeries(s.id)
                                // isFav flips only after the request returns; runCatching swallows
                                // a failure, so the button keeps its old state.
                                isFav = !isFav
                            }
                        }
                    }
                },
                description = s.description,
                cast = s.cast,
                afterOverview = {
                    item {
                        Text("Staffeln", fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = layoutInfo.sidePadding, vertical = 6.dp))
                        NRow(contentPadding = PaddingValues(horizontal = layoutInfo.sidePadding),
                             horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Season ids keep row items stable when the list changes.
                            items(s.seasons, key = { it.id }) { season ->
                                SeasonCard(season, onClick = {
                                    appState.nav.push(Screen.Season(season.id))
                                })
                            }
                        }
                    }
                    item { SimilarRow(mediaType = "series", mediaId = s.id) }
                },
                s.id,
                "Untertitel oder Folgen fehlen, Qualität passt nicht?",
                onImprove = { showImprove = true },
            )
        }
    }
}
