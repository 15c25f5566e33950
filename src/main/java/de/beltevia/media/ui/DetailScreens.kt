/*
 * Builds the detail pages for a single video or episode, a series and a season, plus two
 * item-level layouts for reuse elsewhere. Each public screen loads its model with rememberLoad,
 * keyed by the id and app.refreshTick, shows it through LoadableContent, and passes it to a
 * content composable that fills DetailScaffold. DetailScaffold renders a LazyColumn with a
 * backdrop, a header with the poster and action buttons, the description, a cast row,
 * screen-specific extra items and a bottom spacer. Buttons either push or replace Screen entries
 * on app.nav, or launch suspend work in the screen's remembered coroutine scope. Favorite and
 * watched flags live in MutableState remembered per loaded object, so a reload starts them again
 * from the server values.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.beltevia.media.AppState
import de.beltevia.media.Background
import de.beltevia.media.Screen
import de.beltevia.media.accent
import de.beltevia.media.api.AudioTrack
import de.beltevia.media.api.CastMember
import de.beltevia.media.api.EpisodeBrief
import de.beltevia.media.api.Progress
import de.beltevia.media.api.Season
import de.beltevia.media.api.Series
import de.beltevia.media.api.SubtitleTrack
import de.beltevia.media.api.Video
import de.beltevia.media.textMuted
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shared page layout for the video, series and season screens. backdrop falls back to poster when
 * null. posterIsStill switches the poster from 2:3 to 16:9. extra appends lazy items after the
 * cast row. castSeriesId is handed to every cast item. The improve hint appears only when both
 * improveHint and onImprove are given.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailScaffold(
    backdrop: String?,
    poster: String?,
    posterIsStill: Boolean,
    overline: String?,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    actions: @Composable () -> Unit,
    description: String?,
    cast: List<CastMember>?,
    extra: (LazyListScope.() -> Unit)? = null,
    castSeriesId: String? = null,
    improveHint: String? = null,
    onImprove: (() -> Unit)? = null,
) {
    // ui supplies the window size in dp, the wide flag and the side padding that every row below
    // uses.
    val ui = LocalLayout.current
    val sidePadding = ui.sidePadding
    LazyColumn(Modifier.fillMaxSize()) {
        // Backdrop (oder Poster-Fallback) + Verlauf in den Hintergrund
        item {
            Box {
                // Height is the smaller of a width-based ratio and 42% of the screen height. For
                // example, a narrow 400×800 screen gives min(400·9/16 = 225, 336) = 225dp. A wide
                // 1200×800 screen gives min(≈514, 336) = 336dp.
                NetImage(
                    backdrop ?: poster,
                    Modifier
                        .fillMaxWidth()
                        .height(
                            minOf(
                                ui.widthDp * (if (ui.wide) 3f / 7f else 9f / 16f),
                                ui.heightDp * 0.42f
                          ))
                )
                // matchParentSize lets the gradient cover exactly the image without changing the
                // Box's size. It fades from translucent black into Background, so the image blends
                // into the page.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0x33000000), Background)
                            )
                        )
                )
            }
        }
        // Poster + Text
        item {
            // offset moves only where the header is drawn, not its measured size, so it overlaps
            // the backdrop's faded bottom by 36dp. The cast item applies the same -36dp so the
            // spacing between the two items stays unchanged.
            Column(Modifier.offset(y = (-36).dp)) {
                // Only the episode view passes an overline; the series and season screens pass
                // null or a season label.
                overline?.let {
                    Text(
                        it,
                        color = textMuted,
                        fontSize = 12.sp,
                        letterSpacing = 1.5.sp,
                        modifier = Modifier.padding(start = sidePadding, bottom = 4.dp)
                    )
                }
                Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = sidePadding, top = 6.dp))
                // Each meta line becomes its own Text; callers remove blank lines before passing
                // them in.
                metaLines.forEach { line ->
                    Text(line, color = textMuted, fontSize = 13.sp, modifier = Modifier.padding(start = sidePadding))
                }
                // An empty genre list, as on the season screen, leaves out the whole row instead
                // of drawing an empty Text.
                if (genres.isNotEmpty()) {
                    Text(
                        genres.joinToString("  ·  "),
                        color = textMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = sidePadding, top = 4.dp)
                    )
                }
                // The poster sits on the left. The FlowRow takes the remaining width through
                // weight(1f), so the buttons wrap into as many rows as they need beside it.
                Row(
                    Modifier.padding(start = sidePadding, top = 14.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Poster is 2:3, so 160dp wide gives 240dp tall and 110dp gives 165dp; an episode still is 16:9.
                    Column((Modifier).padding(end = 12.dp))
                    { NetImage(poster, Modifier.padding(7 .dp).width(if (ui.wide) 160.dp else 110.dp).aspectRatio(if (posterIsStill) 16f / 9f else 2f / 3f).clip(RoundedCornerShape(16.dp)))

}
                    // Die Knöpfe brechen neben dem Poster in weitere Zeilen um.
                    FlowRow(Modifier.weight(1f).padding(end = sidePadding), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
                }                 // ▼ Beschreibung direkt unterm Poster
                description?.let { d ->
                    Text(d, color = textMuted, fontSize = 13.sp,
                        modifier = Modifier.padding(start = sidePadding, top = 10.dp, bottom = 6.dp))
                }
                // Both values must be present; the hint then acts as a text link that calls
                // onImprove on tap.
                if (improveHint != null && onImprove != null) {
                    Text(
                        improveHint,
                        color = textMuted,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .padding(start = sidePadding, top = 6.dp)
                            .clickable { onImprove() }
                    )
}
                }
            

        }
        // Besetzung
        if (!cast.isNullOrEmpty()) {
            // Only the first 30 cast members are shown. The item count and the list handed to
            // DetailScaffoldCastItem both come from cast.take(30), so every index i is valid for
            // that list. The value it returns is invoked with this item scope and the index.
            item {
                Column(Modifier.offset(y = (-36).dp)) {
                    Text("Besetzung", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = sidePadding, vertical = 6.dp))
                    NRow(contentPadding = PaddingValues(horizontal = sidePadding), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(cast.take(30).size) { i ->
                            DetailScaffoldCastItem(cast.take(30), castSeriesId)(this, i)
                        }
                    }
                }
            }
        }
        // Screen-specific sections (studios, seasons, episodes, similar titles, file info) come
        // after the cast and before the 20dp end spacer.
        extra?.invoke(this)
        item { Box(Modifier.height(20.dp)) }
    }
}

/**
 * Item-scoped detail header, separate from DetailScaffold. It lays out a poster with subtitle,
 * title, facts and tag chips, then the caller's content in a FlowRow, a collapsible description
 * and an optional issue-report row. The caller chooses the horizontal padding and whether the
 * artwork is landscape.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.detailScaffoldItem(
    posterUrl: String?, title: String, facts: List<String>,
    tags: List<String>, description: String?,
    subtitle: String? = null,
    layoutInfo: LayoutInfo, landscape: Boolean, horizontalPadding: Dp,
    onIssueReport: (() -> Unit)? = null,
    issueButtonLabel: String? = null,
    content: @Composable () -> Unit
) {
    // Poster width by case: landscape on wide → 320dp (180dp tall at 16:9), landscape on narrow →
    // 200dp (this poster is not drawn; see below), portrait on wide → 200dp (300dp tall at 2:3),
    // otherwise 110dp (165dp tall).
    val posterWidthDp  = when {
        landscape && layoutInfo.wide -> 320
        landscape                    -> 200
        layoutInfo.wide              -> 200
        else                         -> 110
    }
    val posterAspect = if (landscape) 16f / 9f else 2f / 3f

    // Subtitle, title, facts and tag chips; shown beside the poster or on its own
    val header: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The subtitle line is omitted when null.
            subtitle?.let {
                Text(
                    it,
                    color = textMuted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                )
            }
            // Wide layouts use the larger headline style for the title; narrow ones use
            // titleLarge.
            Text(
                title,
                style = if (layoutInfo.wide) androidx.compose.material3.MaterialTheme.typography.headlineMedium else androidx.compose.material3.MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            facts.forEach {
                Text(
                    it,
                    color = textMuted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                )
            }
            // The chips only display text: their onClick does nothing.
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    tags.forEach { tag ->
                        AssistChip(
                            onClick = {},
                            label = {
                                Text(
                                    tag,
                                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    // The whole block is shifted up 48dp so it overlaps the item above. Like any offset, this does
    // not shrink the space it takes in the list.
    Column(modifier = Modifier.offset(y = (-48).dp).padding(horizontal = horizontalPadding)) {
        // On a narrow screen with landscape artwork, no poster is drawn and the header takes the
        // full width. Every other case puts the poster beside the header.
        if (!layoutInfo.wide && landscape) {
            header(Modifier.fillMaxWidth().padding(top = 52.dp))
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                NetImage(
                    posterUrl,
                    modifier = Modifier
                        .width(posterWidthDp.dp)
                        .aspectRatio(posterAspect)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                )
                // The header gets the same 52dp top padding in both branches, so the title lines
                // up regardless of whether the poster is shown.
                header(Modifier.weight(1f).padding(top = 52.dp))
            }
        }

        Spacer(Modifier.height(14.dp))

        // Action buttons from the caller wrap onto new rows with 10dp horizontal and 8dp vertical
        // gaps.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            content()
        }

        description?.let {
            // expanded is remembered per description Text. Tapping toggles between a 6-line
            // ellipsized preview and the full text.
            var expanded by remember { mutableStateOf(false) }

            Text(
                text = it,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(top = 14.dp)
                    .clickable { expanded = !expanded },
                maxLines = if (expanded) Int.MAX_VALUE else 6,
                overflow = TextOverflow.Ellipsis
            )
        }


        // The report row exists only when a callback is given. Without a custom label, its text
        // falls back to "Etwas fehlt?".
        onIssueReport?.let { onClick ->
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = issueButtonLabel ?: "Etwas fehlt?",
                    color = textMuted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )

                // The edit icon is the only tap target of this row; the label text beside it is
                // not clickable.
                TextButton(onClick = onClick) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Fehler melden"
                    )
                }

            }
        }
    }

}

/**
 * Filled play button. The icon has no content description because the label text beside it already
 * names the action.
 */
@Composable
private fun PlayButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick) {
        Icon(Icons.Filled.PlayArrow, null)
        Spacer(Modifier.width(6.dp)); Text(label)
    }
}

// "Gesehen" als umrandeter Knopf, bei gesehen mit Haken.
@Composable
private fun WatchedButton(watched: Boolean, onClick: () -> Unit) {
    // The check icon and its spacer are added only in the watched state, so the unwatched button
    // shows just text.
    NOutlinedButton(onClick = onClick) {
        if (watched) {
            Icon(Icons.Filled.Check, null, tint = accent)
            Spacer(Modifier.width(6.dp))
        }
        Text(if (watched) "Gesehen" else "Als gesehen markieren")
    }
}

/**
 * Active: filled heart tinted accent. Inactive: outlined heart in white. The label switches along
 * with it.
 */
@Composable
private fun FavoriteButton(active: Boolean, onClick: () -> Unit) {
    NOutlinedButton(onClick = onClick) {
        Icon(
            if (active) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null,
            tint = if (active) accent else Color.White
        )
        Spacer(Modifier.width(6.dp)); Text(if (active) "Favorit" else "Favorisieren")
    }
}

/**
 * Detail page for a movie or episode. The video and its playback progress are loaded together as
 * one pair, and the load is repeated when the id, the local refresh counter or app.refreshTick
 * changes.
 */
@Composable
fun VideoDetailScreen(id: String) {
  val app = LocalApp.current
  val scope = rememberCoroutineScope()
  val refresh = remember { mutableStateOf(0) }
  // A missing or failing progress lookup is not an error: the video then simply starts from the beginning.
  val state = rememberLoad(id, refresh.value, app.refreshTick) { app.api.get<Video>("/api/videos/$id") to try { app.api.get<Progress?>("/api/progress/$id") } catch (e: Exception) { null } }
  // The loaded pair is destructured into the video and its progress, which may be null.
  LoadableContent(state) { (video, progress) ->
    val isEpisode = video.mediaType == "episode"
    // With no progress, the position is 0.0. Above 60 seconds the play button reads "Weiter ab …"
    // via formatClock and a "Neu starten" button appears; at 60 seconds or less it just plays from
    // the start.
    val position = progress?.positionSeconds ?: 0.0
    // favorite and watched are keyed on video, so a new load resets them to the server values. The
    // dialog and status flags are not keyed and survive reloads.
    val favorite = remember(video) { mutableStateOf(video.isFavorite) }
    val watched = remember(video) { mutableStateOf(video.watched) }
    val addToListOpen = remember { mutableStateOf(false) }
    val improveOpen = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // The backdrop falls back to the still image. Episodes prefer their still for the poster and
    // mark it as a still so DetailScaffold uses 16:9.
    DetailScaffold(
      backdrop = video.backdropUrl ?: video.stillUrl, poster = if (isEpisode) (video.stillUrl ?: video.posterUrl) else video.posterUrl, posterIsStill = isEpisode,
      overline = if (isEpisode) "${video.seriesTitle ?: ""} · Staffel ${video.seasonNumber} · Folge ${video.episodeNumber}" else null,
      title = video.title,
      metaLines = buildList {
        // Each line joins its non-null parts with " · ". When every part is null, ifBlank turns
        // the empty string into null and ?: turns it back into "", which the filter below then
        // drops, so no empty line is drawn.
        add(listOfNotNull(video.year?.toString(), formatDuration(video.durationSeconds)).joinToString(" · ").ifBlank { null } ?: "")
        add(listOfNotNull(video.resolutionLabel, video.audioLabel).joinToString(" · ").ifBlank { null } ?: "")
        // The original title is shown only when it is present and differs from the displayed
        // title.
        if (video.originalTitle != null && video.originalTitle != video.title) add("Originaltitel: ${video.originalTitle}")
        if (isEpisode && video.aired != null) add("Ausgestrahlt: ${video.aired}")
      }.filter { it.isNotBlank() }, genres = video.genres,
      actions = {
        PlayButton(if (position > 60) "Weiter ab ${formatClock(position)}" else "Abspielen", { app.nav.push(Screen.Player(video.id)) })
        if (position > 60) NOutlinedButton({ restartVideo(scope, app, video) }) { Text("Neu starten") }
        FavoriteButton(favorite.value, { toggleVideoFavorite(scope, app, video, favorite) })
        WatchedButton(watched.value, { toggleVideoWatched(scope, app, video, watched) })
        if (isEpisode && video.seriesId != null) NOutlinedButton({ app.nav.push(Screen.Series(video.seriesId)) }) { Text("Staffelübersicht") }
        if (isEpisode && video.nextEpisodeId != null) NOutlinedButton({ app.nav.replace(Screen.Episode(video.nextEpisodeId)) }) { Text("Nächste Episode") }
        NOutlinedButton({ addToListOpen.value = true }) { Text("Zur Liste hinzufügen") }
        val me = app.me
        if (me?.isAdmin == true) {
          // This manager button appears only when app.me is set and reports isAdmin; a null user
          // counts as non-admin.
          NOutlinedButton({ app.nav.push(Screen.AdminVideo(video.id)) }) { Text("Im Manager bearbeiten") }
        }
        if (statusMessage.value != null) Text(statusMessage.value ?: "", color = textMuted, style = MaterialTheme.typography.bodySmall)
      },
      description = video.description, cast = video.cast,
      extra = { buildDetailSections(video, isEpisode, app) }, castSeriesId = video.seriesId,
      improveHint = "Untertitel fehlen oder Qualität passt nicht?",
      onImprove = { improveOpen.value = true },
    )
    // Closing the list dialog hides it and stores the message it returns (which may be null). A
    // non-null message then appears as status text among the action buttons.
    if (addToListOpen.value) AddToListDialog(itemId = video.id, onDismiss = { msg -> addToListOpen.value = false; statusMessage.value = msg })
    // For an episode, the improve dialog targets the series, not the single file: videoId is null,
    // and the title prefers the series title.
    if (improveOpen.value) ImproveDialog(videoId = if (isEpisode) null else video.id, seriesId = if (isEpisode) video.seriesId else null, title = if (isEpisode) (video.seriesTitle ?: video.title) else video.title, onClose = { improveOpen.value = false })
  }
}

private fun readIndex(state: MutableState<Int>): Int = state.value
private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

/**
 * Starts the work of the VideoProgressSender built for this video in the given scope. The caller
 * passes a rememberCoroutineScope, so the work is cancelled when the screen leaves the
 * composition.
 */
private fun restartVideo(scope: CoroutineScope, appState: AppState, video: Video) {
    scope.launch { VideoProgressSender(appState, video)(this) }
}

/**
 * The toggler receives the favorite state so it can update the button after the request.
 */
private fun toggleVideoFavorite(scope: CoroutineScope, appState: AppState, video: Video, pending: MutableState<Boolean>) {
    scope.launch { VideoFavoriteToggler(appState, video, pending)(this) }
}

/**
 * setVideoWatched gets the watched state, so the button reflects whatever that call writes into
 * it.
 */
private fun toggleVideoWatched(scope: CoroutineScope, appState: AppState, video: Video, pending: MutableState<Boolean>) {
    scope.launch { setVideoWatched(appState, video, pending) }
}

/**
 * Extra sections for the video page. Studios are listed only when present. The similar-titles row
 * is skipped when hideSimilar is true, which the caller passes for episodes. The file section is
 * always added.
 */
private fun LazyListScope.buildDetailSections(video: Video, hideSimilar: Boolean, appState: AppState) {
    // Studio names; tapping one opens the studio's list
    if (video.studios.isNotEmpty()) {
        // Each studio name opens a People screen of kind "studio" for that name.
        item {
            Column(
                modifier = Modifier.padding(horizontal = LocalLayout.current.sidePadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Studios", fontWeight = FontWeight.Bold)
                video.studios.forEach { s ->
                    Text(
                        s,
                        color = textMuted,
                        modifier = Modifier
                            .clickable { appState.nav.push(Screen.People("studio", s)) }
                            .padding(vertical = 6.dp)
                    )
                }
            }
        }
    }

    // The similar row is requested with kind "movie" and this video's id.
    if (!hideSimilar) item { SimilarRow("movie", video.id) }
    item { FileInfoSection(video.id) }
}

/** Angaben zur Videodatei (`GET /api/videos/{id}/file`). */
@Serializable
private data class FileInfo(
    val name: String? = null,
    val container: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    @SerialName("video_codec") val videoCodec: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("audio_tracks") val audioTracks: List<AudioTrack> = emptyList(),
    @SerialName("subtitle_tracks") val subtitleTracks: List<SubtitleTrack> = emptyList(),
)

// Datei-Abschnitt unter der Detailseite; schlägt das Laden fehl, bleibt er weg.
@Composable
private fun FileInfoSection(videoId: String) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    /**
     * Loading is keyed on "file" and the video id. runCatching turns a failed request into null.
     * The early return then emits nothing whenever the data is null, so the section simply
     * disappears.
     */
    val info = rememberLoad("file", videoId) {
        runCatching { app.api.get<FileInfo>("/api/videos/$videoId/file") }.getOrNull()
    }.data ?: return
    /**
     * Lines with nothing to show are dropped. For example, container "mkv" with 4_500_000_000
     * bytes gives "MKV · 4,5 GB" (the German locale uses a decimal comma), and width 1920 with no
     * height gives "1920 × 0". An audio track whose language languageName cannot name is shown as
     * "Spur N", with N being index + 1. A forced subtitle adds "erzwungen".
     */
    val lines = listOfNotNull(
        info.name,
        listOfNotNull(info.container?.uppercase(), info.sizeBytes?.let { "%.1f GB".format(Locale.GERMAN, it / 1e9) })
            .joinToString(" · ").ifBlank { null },
        listOfNotNull(info.videoCodec?.uppercase(), info.width?.let { "$it × ${info.height ?: 0}" })
            .joinToString(" · ").ifBlank { null },
    ) + info.audioTracks.map { t ->
        "Ton: " + listOfNotNull(languageName(t.language) ?: "Spur ${t.index + 1}", t.title, t.codec?.uppercase()).joinToString(" · ")
    } + info.subtitleTracks.map { t ->
        "Untertitel: " + listOfNotNull(languageName(t.language) ?: "Unbekannt", "erzwungen".takeIf { t.forced }, t.format).joinToString(" · ")
    }
    /**
     * Section layout: a bold heading "Datei", then one small muted line per entry.
     */
    Column(Modifier.padding(horizontal = layout.sidePadding, vertical = 8.dp)) {
        Text("Datei", fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
        lines.forEach { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
    }
}

// Loads one series from the API (reloaded when the id or the app's refresh tick changes)
// and hands it to the content.
@Composable
fun SeriesScreen(id: String) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // The series is reloaded only when the id or app.refreshTick changes; unlike the video screen,
    // there is no local refresh counter.
    val state = rememberLoad<Series>(id, app.refreshTick) {
        app.api.get<Series>("/api/series/$id")
    }
    // The scope and layout are read once here and passed down, so SeriesContent needs no
    // composition locals for them.
    LoadableContent(state) { series -> SeriesContent(app, scope, layout, series) }
}

// ============================================================ Series

// Inhalt der Serienseite; SeriesScreen lädt die Serie und reicht sie hierher.
@Composable private fun SeriesContent(appState: AppState, scope: CoroutineScope, layoutInfo: LayoutInfo, s: Series) {
            // isFav restarts from s.isFavorite whenever a new series object arrives. showImprove
            // is not keyed, so an open dialog stays open across reloads.
            val isFav = remember(s) { mutableStateOf(s.isFavorite) }
            var showImprove by remember { mutableStateOf(false) }
            if (showImprove) {
                // The dialog is opened for the whole series, with the video id left null.
                ImproveDialog(
                    null, seriesId = s.id, title = s.title,
                    onClose = { showImprove = false },
                )
            }
            // The unnamed arguments fill posterIsStill (false), overline (null), castSeriesId
            // (s.id) and improveHint by position. Meta example: 2019, 3 seasons and 24 episodes
            // give "2019 · 3 Staffeln · 24 Folgen". A "Sender:" line follows only if studios is
            // non-empty.
            DetailScaffold(
                backdrop = s.backdropUrl,
                poster = s.posterUrl,
                false,
                null,
                title = s.title,
                metaLines = listOfNotNull(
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
                        // More than 60 seconds of saved position turns the label into "Weiter: S1
                        // E3", otherwise "Abspielen: S1 E3". Either way, the button opens the
                        // player for that episode. Without a nextEpisode there is no play button
                        // at all.
                        PlayButton(label) { appState.nav.push(Screen.Player(ep.id)) }
                    }
                    if (appState.me?.isAdmin == true) {
                        // The "Verwalten" button is shown to admins only.
                        NOutlinedButton(
                            onClick = { appState.nav.push(Screen.AdminSeries(s.id)) },
                            content = { Text("Verwalten") },
                        )
                    }
                    FavoriteButton(isFav.value) {
                        scope.launch {
                            // isFav flips only after the request returns; a failure keeps the
                            // button in its old state.
                            toggleSeriesFavorite(appState, s, isFav)
                        }
                    }
                },
                description = s.description,
                cast = s.cast,
                extra = {
                    item {
                        // The season heading and the row are emitted in the same lazy item, so
                        // they scroll as one unit.
                        Text("Staffeln", fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = layoutInfo.sidePadding, vertical = 6.dp))
                        NRow(contentPadding = PaddingValues(horizontal = layoutInfo.sidePadding),
                             horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Keying by season id lets the row keep item identity when the season
                            // list changes. SeasonItemContent returns a value invoked with the
                            // item scope and the index.
                            items(s.seasons.size, key = { s.seasons[it].id }) { i ->
                                SeasonItemContent(s.seasons, s, appState)(this, i)
                            }
                        }
                    }
                    item { SimilarRow("series", s.id) }
                },
                s.id,
                "Untertitel oder Folgen fehlen, Qualität passt nicht?",
                onImprove = { showImprove = true },
            )
}

// Loads one season of a series and shows it once loaded; reloads when the app's refresh tick changes.
@Composable
fun SeasonScreen(seriesId: String, number: Int) {
    // Reloads when the series id, the season number or app.refreshTick changes.
    val state = LocalApp.current
    val info = LocalLayout.current
    LoadableContent(rememberLoad(seriesId, number, state.refreshTick) {
        state.api.get<Season>("/api/series/$seriesId/seasons/$number")
    }) { se -> SeasonContent(info, seriesId, state, se) }
}

// Playback starts at the first unwatched episode, or at the first episode if all are watched.
@Composable
private fun SeasonContent(info: LayoutInfo, seriesId: String, state: AppState, se: Season) {
    // For example, with watched flags [true, false, false] this picks the second episode; if all
    // are watched it picks the first. With no episodes it is null and the play button is left out.
    val firstUnwatched = se.episodes.firstOrNull { !it.watched } ?: se.episodes.firstOrNull()
    // The unnamed emptyList() and null fill genres and cast, so this page shows neither. The
    // overline prefers the season's name, then "Specials" for season 0, otherwise "Staffel N".
    // Neighbouring seasons are reached through nav.replace, not push.
    DetailScaffold(
        backdrop = se.series.backdropUrl,
        poster = se.posterUrl ?: se.series.posterUrl,
        posterIsStill = false,
        overline = se.name ?: if (se.number == 0) "Specials" else "Staffel ${se.number}",
        title = se.series.title,
        metaLines = listOf(listOfNotNull(se.year?.toString(), "${se.episodes.size} Folgen").joinToString(" · ")),
        emptyList(),
        actions = {
            if (firstUnwatched != null) PlayButton("Abspielen: Folge ${firstUnwatched.episodeNumber}") {
                state.nav.push(Screen.Player(firstUnwatched.id)) }
            se.prevSeason?.let { p -> NOutlinedButton({ state.nav.replace(Screen.Season(seriesId, p)) }) { Text("‹ Staffel $p") } }
            se.nextSeason?.let { n -> NOutlinedButton({ state.nav.replace(Screen.Season(seriesId, n)) }) { Text("Staffel $n ›") } }
        },
        description = se.description,
        null,
        extra = { seasonEpisodes(se, info, seriesId) },
    )
}

// Adds the season's episode list to a lazy list scope: a bold "Folgen" heading
// followed by one item per episode, keyed by the episode id.
private fun LazyListScope.seasonEpisodes(season: Season, info: LayoutInfo, folder: String) {
    // folder receives the series id from the caller and is passed on to each episode item.
    item {
        Text("Folgen", fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = info.sidePadding, vertical = 6.dp))
    }
    // Keying by episode id keeps item identity when episodes are reordered or reloaded.
    items(season.episodes.size, key = { season.episodes[it].id }) { i ->
        SeasonScreenEpisodeItem(season.episodes, season, folder)(this, i)
    }
}

/** Zeile einer Episode mit Vorschaubild, Titel, Dauer und Beschreibung. */
@Composable
internal fun EpisodeRow(brief: EpisodeBrief, target: MenuTarget) {
    // One episode line. Tapping the row opens the episode's detail screen; the round button in the
    // thumbnail opens the player directly.
    val app = LocalApp.current
    val layout = LocalLayout.current
    // At 16:9, the 240dp thumbnail is 135dp tall and the 150dp one is about 84dp.
    val thumbW = if (layout.wide) 240.dp else 150.dp

    // Remembered per app and brief, so the same click lambda is reused across recompositions until
    // either of them changes.
    val onClick = remember(app, brief) { { app.nav.push(Screen.Episode(brief.id)) } }
    WithItemMenu(target, onClick) { mod ->
        Row(
            modifier = Modifier.fillMaxWidth().then(mod).padding(horizontal = layout.sidePadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 16:9-Thumbnail mit großem Play-Button in der Mitte und Fortschritt unten.
            Box(
                modifier = Modifier.width(thumbW).aspectRatio(16f / 9f).clip(RoundedCornerShape(4.dp)),
            ) {
                NetImage(brief.stillUrl, Modifier.fillMaxSize())
                val play = remember(app, brief) { { app.nav.push(Screen.Player(brief.id)) } }
                // The 38dp circle has its own clickable. Taps inside it start playback instead of
                // opening the detail page.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color(0x99000000))
                        .clickable(onClick = play),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "Abspielen", tint = Color.White)
                }
                // A missing duration counts as 0, and the bar is drawn only when both position and
                // duration are positive, so the division never uses zero. Example: 600s of 2400s
                // gives 0.25.
                val duration = brief.durationSeconds ?: 0.0
                if (brief.positionSeconds > 0 && duration > 0) {
                    val progress = remember(brief, duration) {
                        { (brief.positionSeconds / duration).toFloat() }
                    }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp),
                        color = accent,
                        trackColor = Color(0x55FFFFFF),
                    )
                }
                // Watched episodes get a badge in the top-right corner of the thumbnail.
                if (brief.watched) {
                    WatchedBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is prefixed with the episode number, as in "3. Title", and ellipsized
                // after two lines.
                Text("${brief.episodeNumber}. ${brief.title}", fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The duration and air date are joined with " · "; when both are null the line is
                // empty text.
                Text(
                    listOfNotNull(formatDuration(brief.durationSeconds), brief.aired).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = textMuted,
                )
                // The description is limited to 3 lines on wide layouts and 2 on narrow ones.
                brief.description?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = textMuted, maxLines = if (layout.wide) 3 else 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

private fun setStateValue(state: MutableState<String>, value: String) {
    state.value = value
}
