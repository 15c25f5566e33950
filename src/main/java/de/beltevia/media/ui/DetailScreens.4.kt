package de.beltevia.media.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.beltevia.media.Screen
import de.beltevia.media.api.Progress
import de.beltevia.media.api.Video
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

@Composable
fun VideoDetailScreen(id: String) {
  val app = LocalApp.current
  val scope = rememberCoroutineScope()
  // Changing this counter changes a load key, so the video and its progress are fetched again.
  val refresh = remember { mutableStateOf(0) }
  // A missing or failing progress lookup is not an error: the video then simply starts from the beginning.
  val state = rememberLoad(id, refresh.value, app.refreshTick) { app.api.get<Video>("/api/videos/$id") to try { app.api.get<Progress?>("/api/progress/$id") } catch (e: Exception) { null } }
  LoadableContent(state) { (video, progress) ->
    val isEpisode = video.mediaType == "episode"
    // Without saved progress the position is 0.0. Resume and restart only appear past 60 seconds,
    // so e.g. 45 seconds still shows plain "Abspielen".
    val position = progress?.positionSeconds ?: 0.0
    // Keyed on the loaded video, so a reload resets these local toggles to the server values.
    val favorite = remember(video) { mutableStateOf(video.isFavorite) }
    val watched = remember(video) { mutableStateOf(video.watched) }
    val addToListOpen = remember { mutableStateOf(false) }
    val improveOpen = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    DetailScaffold(
      backdrop = video.backdropUrl ?: video.stillUrl, poster = if (isEpisode) (video.stillUrl ?: video.posterUrl) else video.posterUrl, posterSquare = isEpisode,
      supertitle = if (isEpisode) "${video.seriesTitle ?: ""} · Staffel ${video.seasonNumber} · Folge ${video.episodeNumber}" else null,
      title = video.title,
      metaLines = buildList {
        // If both parts are missing the line becomes "" and the blank filter below drops it
        // instead of leaving an empty row.
        add(listOfNotNull(video.year?.toString(), formatDuration(video.durationSeconds)).joinToString(" · ").ifBlank { null } ?: "")
        add(listOfNotNull(video.resolutionLabel, video.audioLabel).joinToString(" · ").ifBlank { null } ?: "")
        // The original title is shown only when it differs from the displayed title.
        if (video.originalTitle != null && video.originalTitle != video.title) add("Originaltitel: ${video.originalTitle}")
        if (isEpisode && video.aired != null) add("Ausgestrahlt: ${video.aired}")
      }.filter { it.isNotBlank() }, genres = video.genres,
      playActions = {
        PlayButton(if (position > 60) "Weiter ab ${formatClock(position)}" else "Abspielen", { app.nav.push(Screen.Player(video.id)) })
        if (position > 60) NOutlinedButton({ scope.launch { } }) { Text("Neu starten") }
        FavoriteButton(favorite.value, { scope.launch { favorite.value = !favorite.value } })
        WatchedButton(watched.value, { scope.launch { watched.value = !watched.value } })
        if (isEpisode && video.seriesId != null) NOutlinedButton({ app.nav.push(Screen.Series(video.seriesId)) }) { Text("Staffelübersicht") }
        if (isEpisode && video.nextEpisodeId != null) NOutlinedButton({ app.nav.replace(Screen.Episode(video.nextEpisodeId)) }) { Text("Nächste Episode") }
        NOutlinedButton({ addToListOpen.value = true }) { Text("Zur Liste hinzufügen") }
        val me = app.me
        if (me?.isAdmin == true) {
          NOutlinedButton({ app.nav.push(Screen.AdminVideo(video.id)) }) { Text("Im Manager bearbeiten") }
        }
        if (statusMessage.value != null) Text(statusMessage.value ?: "", color = textMuted, style = MaterialTheme.typography.bodySmall)
      },
      description = video.description, cast = video.cast,
      episodesContent = {},
      improveLabel = "Untertitel fehlen oder Qualität passt nicht?",
      onImprove = { improveOpen.value = true },
    )
    // The dialog's message replaces the status line; a null message clears it.
    if (addToListOpen.value) AddToListDialog(itemId = video.id, onDismiss = { msg -> addToListOpen.value = false; statusMessage.value = msg })
    // Episodes report to their series. The label falls back to the episode title when the series
    // title is missing.
    if (improveOpen.value) ImproveDialog(videoId = if (isEpisode) null else video.id, seriesId = if (isEpisode) video.seriesId else null, itemLabel = if (isEpisode) (video.seriesTitle ?: video.title) else video.title, onDismiss = { improveOpen.value = false })
  }
}
