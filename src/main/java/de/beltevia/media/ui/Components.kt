/*
 * Shared Compose building blocks for the media screens. `rememberLoad` runs a suspending loader,
 * mirrors results into the screen cache and returns a `Loadable`. `LoadableContent` then turns
 * that value into content, an error with a retry button, or a spinner. The rest of the file
 * supplies layout pieces (rows with arrow paging, pages, list entries, dialogs), poster cards
 * whose series counter switches watched state at once and then sends the request, and an update
 * dialog whose progress and error states gate its buttons. `CatalogItem` helpers and formatting
 * functions for clock times, durations, language names, grid columns and quotas close the file.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import de.beltevia.media.Screen
import de.beltevia.media.accent
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Quota
import de.beltevia.media.openExternalUrl
import de.beltevia.media.supportsSelfUpdate
import de.beltevia.media.textMuted

import java.util.Locale

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

// ---------------------------------------------------------------- Laden

/**
 * Lädt [block] beim ersten Anzeigen, bei jedem geänderten [key], bei `reload()` und – auf
 * Bildschirmen mit [LocalLiveReload] – bei jeder Live-Meldung. Schon geladene Daten bleiben
 * sichtbar, bis neue da sind; der Zwischenspeicher der Ebene hält sie für den Rückweg.
 */
@Composable
fun <T> rememberLoad(vararg key: Any?, block: suspend () -> T): Loadable<T?> {
    // The cache supplies the starting value, so a screen reopened with the same keys shows its
    // earlier result right away instead of a spinner.
    val cache = LocalScreenCache.current
    // The cache key is built from the key values. For example, `rememberLoad(5, "x")` uses
    // "load:[5, x]", and every call with equal keys reads and writes that same entry.
    val cacheKey = "load:" + key.contentToString()
    // When live reload is off, this stays 0, so live messages never restart the effect below.
    val live = if (LocalLiveReload.current) LocalApp.current.liveTick else 0
    @Suppress("UNCHECKED_CAST")
    var data by remember { mutableStateOf(cache[cacheKey] as T?) }
    var error by remember { mutableStateOf<String?>(null) }
    // With cached data present, loading starts as false, and the first fetch runs in the
    // background while the old data stays visible.
    var loading by remember { mutableStateOf(data == null) }
    // Incrementing `tick` through the returned reload lambda changes an effect key, which reruns
    // the load even when the keys are unchanged.
    var tick by remember { mutableStateOf(0) }
    // `rememberUpdatedState` lets the running effect call the latest block. Without it, a new
    // lambda on each recomposition would either be ignored or would have to be an effect key and
    // restart the load every time.
    val current by rememberUpdatedState(block)
    // A change to any key, `tick` or `live` cancels the running load and starts a new one.
    LaunchedEffect(*key, tick, live) {
        // `data` is not cleared here, so the old result stays on screen until the new one replaces
        // it.
        loading = true
        error = null
        try {
            val result = current()
            data = result
            // A null result is written to `data` but never cached, so the cached entry keeps the
            // last non-null value.
            if (result != null) cache[cacheKey] = result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions without a message fall back to a generic German error text.
            error = e.message ?: "Fehler beim Laden"
        }
        loading = false
    }
    // The reload lambda only bumps `tick`, which makes the effect above rerun.
    return Loadable(data, error, loading) { tick++ }
}

/** Zeigt die Daten, sonst den Fehler mit "Erneut versuchen", sonst den Ladekreis. */
@Composable
fun <T> LoadableContent(state: Loadable<T?>, content: @Composable (T) -> Unit) {
    // The values are copied into locals so the null checks below smart-cast them.
    val data = state.data
    val error = state.error
    // Data is checked before the error, so a failed reload keeps the stale data visible. The error
    // screen appears only when nothing has loaded yet.
    when {
        data != null -> content(data)
        error != null -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            // Retry calls the loader's reload, which bumps its `tick` and restarts the effect.
            NOutlinedButton(state.reload, content = ComposableSingletonsComponents.retryLabel)
        }
        else -> Loading(Modifier.fillMaxSize())
    }
}

/** Ladekreis, mittig in der gegebenen Fläche. */
@Composable
fun Loading(modifier: Modifier = Modifier) {
    // `fillMaxSize` is added after the caller's modifier, so the spinner centres in whatever space
    // the caller grants.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = accent)
    }
}

// ---------------------------------------------------------------- Bausteine

@Composable
fun NOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The content colour is set to `onBackground` so the label follows the theme's text colour
    // instead of the default outlined-button colour.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onBackground),
        content = content,
    )
}

/** Bild vom Server; relative Pfade werden über die Server-Adresse aufgelöst. */
@Composable
fun NetImage(url: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // When `api.url` yields null, only the placeholder box is drawn and no image request is made.
    val full = LocalApp.current.api.url(url)
    // The surface-variant background serves as the empty placeholder and also shows behind the
    // image while it loads or when it fails.
    val placeholder = modifier.background(MaterialTheme.colorScheme.surfaceVariant)
    if (full == null) {
        Box(placeholder)
    } else {
        AsyncImage(model = full, contentDescription = null, modifier = placeholder, contentScale = contentScale)
    }
}

/** Horizontale Liste; auf größeren Geräten mit Pfeilen zum Blättern. */
@Composable
fun NRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(10.dp),
    content: LazyListScope.() -> Unit,
) {
    val layout = LocalLayout.current
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Ein Pfeil blättert um gut zwei Drittel der Breite.
    val step = with(LocalDensity.current) { (layout.widthDp * 0.7f).toPx() }
    Box(modifier.fillMaxWidth()) {
        LazyRow(
            state = state,
            contentPadding = contentPadding,
            horizontalArrangement = horizontalArrangement,
            content = content,
        )
        // Phones get no arrows and rely on swiping alone.
        if (!layout.isPhone) {
            // `canScrollBackward` and `canScrollForward` are read from the list state, so each
            // arrow appears or disappears as the list reaches either end.
            if (state.canScrollBackward) {
                RowArrow(Modifier.align(Alignment.CenterStart), left = true) {
                    // The scroll runs in the composition's coroutine scope. The boolean is true
                    // for the left arrow and false for the right one.
                    scope.launch { arrowScrollAction(state, true, step) }
                }
            }
            if (state.canScrollForward) {
                RowArrow(Modifier.align(Alignment.CenterEnd), left = false) {
                    scope.launch { arrowScrollAction(state, false, step) }
                }
            }
        }
    }
}

@Composable
private fun RowArrow(modifier: Modifier, left: Boolean, onClick: () -> Unit) {
    // The semi-transparent black container keeps the white arrow readable over poster images.
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.padding(horizontal = 4.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color.Black.copy(alpha = 0.6f),
            contentColor = Color.White,
        ),
    ) {
        // The auto-mirrored icons flip in right-to-left layouts, so "left" always means backward.
        Icon(
            if (left) Icons.AutoMirrored.Filled.KeyboardArrowLeft else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = if (left) "Zurückblättern" else "Weiterblättern",
        )
    }
}

/** Seitlicher Abstand wie die übrigen Inhalte. */
@Composable
fun Padded(content: @Composable () -> Unit) {
    // Uses the same side padding as `Header`, `ListEntry` and `SectionRow`, so all content lines
    // up.
    Box(Modifier.fillMaxWidth().padding(horizontal = LocalLayout.current.sidePadding)) { content() }
}

/** Scrollende Seite mit Überschrift und optionaler Unterzeile. */
@Composable
fun Page(title: String, subtitle: String? = null, content: LazyListScope.() -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title is the first lazy item, so it scrolls away together with the content.
        item {
            Padded {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    if (subtitle != null) Text(subtitle, color = textMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The caller's items follow the header, with the same 12 dp spacing between them.
        content()
    }
}

/** Abschnittsüberschrift in Listen. */
@Composable
fun Header(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(horizontal = LocalLayout.current.sidePadding, vertical = 8.dp),
    )
}

/** Antippbarer Listeneintrag mit optionaler Unterzeile. */
@Composable
fun ListEntry(label: String, subtitle: String? = null, onClick: () -> Unit) {
    // `clickable` comes before `padding`, so the padded area also counts as part of the touch
    // target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = LocalLayout.current.sidePadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take all the remaining width, which pushes the chevron
        // to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) Text(subtitle, color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMuted)
    }
}

/** Rückfrage vor einer endgültigen Aktion. */
@Composable
fun ConfirmDialog(title: String, text: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside and tapping "Abbrechen" both call `onDismiss`. The confirm label is drawn in
    // the error colour to mark the action as final.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmLabel, color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}

/** Häkchen für gesehene Titel. */
@Composable
fun WatchedBadge(modifier: Modifier = Modifier) {
    // The clip comes before the background, so the accent colour fills a 22 dp circle instead of a
    // square.
    Box(
        modifier.size(22.dp).clip(CircleShape).background(accent),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Check, contentDescription = "Gesehen", tint = Color.White, modifier = Modifier.size(14.dp))
    }
}

/**
 * Fläche über einer Kachel: kurzes Tippen ruft [onHold] (die Fläche deckt die Kachel ab und
 * nimmt ihr das Tippen), langes Drücken [onRemove].
 */
fun Modifier.longPress(onHold: () -> Unit, onRemove: () -> Unit): Modifier =
    pointerInput(onHold, onRemove) {
        // `pointerInput` is keyed on both lambdas, so passing new lambdas restarts the detector
        // and stale callbacks are never invoked.
        detectTapGestures(onTap = { onHold() }, onLongPress = { onRemove() })
    }

// ---------------------------------------------------------------- Karten

/** Posterkarte in einer Reihe; Breite aus [LayoutInfo.posterWidth]. */
@Composable
fun PosterCard(
    title: String,
    meta: String?,
    posterUrl: String?,
    watched: Boolean = false,
    menu: MenuTarget? = null,
    seriesCounts: SeriesCounts? = null,
    onClick: () -> Unit,
) {
    // Sets a fixed width from the layout and lets the grid card fill it, so both variants share
    // one drawing path.
    Box(Modifier.width(LocalLayout.current.posterWidth)) {
        GridPosterCard(title, meta, posterUrl, watched, menu, seriesCounts, onClick)
    }
}

/**
 * Posterkarte, die die Breite ihrer Zelle füllt: Poster (2:3) mit Gesehen-Häkchen oder dem
 * "x/y"-Folgenzähler einer Serie, darunter Titel und Metazeile. Mit [menu] öffnen Long-Press
 * und Rechtsklick das Kontextmenü.
 */
@Composable
fun GridPosterCard(
    title: String,
    meta: String?,
    posterUrl: String?,
    watched: Boolean = false,
    menu: MenuTarget? = null,
    seriesCounts: SeriesCounts? = null,
    onClick: () -> Unit,
) {
    // `WithItemMenu` gets the menu target and the click action and hands back a modifier, which
    // the column applies to make the whole card react.
    WithItemMenu(menu, onClick) { clickModifier ->
        Column(Modifier.fillMaxWidth().then(clickModifier)) {
            // A 2:3 ratio makes the height follow the width. For example, a 120 dp wide cell gives
            // a 180 dp tall poster.
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp))) {
                NetImage(posterUrl, Modifier.fillMaxSize())
                // A series counter takes precedence over the watched tick. Counts with a total of
                // 0 fall back to the plain watched flag.
                if (seriesCounts != null && seriesCounts.total > 0) {
                    SeriesCountBadge(seriesCounts, Modifier.align(Alignment.TopEnd).padding(4.dp))
                } else if (watched) {
                    WatchedBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
                }
            }
            // Titles are limited to two lines so cards in a row keep similar heights.
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Null or blank meta text is skipped entirely, so no empty line is drawn.
            if (!meta.isNullOrBlank()) {
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** "x/y" gesehene Folgen; Antippen markiert die ganze Serie als (un)gesehen. */
@Composable
private fun SeriesCountBadge(counts: SeriesCounts, modifier: Modifier) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // This local copy lets the badge change before the server answers. Keying on `counts` resets
    // it whenever new counts arrive from outside.
    val shown = remember(counts) { mutableStateOf(counts.watched) }
    // For example, 10 of 10 watched switches the badge to the accent colour, while 3 of 10 keeps
    // the dark background.
    val all = shown.value >= counts.total
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (all) accent else Color.Black.copy(alpha = 0.7f))
            .clickable(enabled = counts.seriesId != null) {
                val before = shown.value
                // The tap toggles the whole series. For example, from 3/10 `next` is true and the
                // badge jumps to 10/10, while from 10/10 it drops to 0/10.
                val next = before < counts.total
                // Sofort anzeigen; schlägt die Anfrage fehl, stellt sie den alten Wert wieder her.
                shown.value = if (next) counts.total else 0
                // The previous count and the state holder are passed along so the request can put
                // the old number back.
                scope.launch { seriesBadgesToggleRequest(app, counts, next, before, shown) }
            }
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        // The badge always shows the local optimistic value, not the one passed in.
        Text("${shown.value}/${counts.total}", color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

/** Überschrift mit optionalem "Alle anzeigen" und eine Reihe von Karten. */
@Composable
fun <T> SectionRow(title: String, items: List<T>, onMore: (() -> Unit)? = null, onItem: @Composable (T) -> Unit) {
    val layout = LocalLayout.current
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = layout.sidePadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The "Alle anzeigen" button only appears when the caller provides an `onMore` action.
            if (onMore != null) TextButton(onClick = onMore) { Text("Alle anzeigen", color = accent) }
        }
        // The side padding is applied as content padding, not as a modifier, so cards scroll out
        // to the screen edges while the first card still lines up with the title.
        NRow(contentPadding = PaddingValues(horizontal = layout.sidePadding)) {
            items(items) { item -> onItem(item) }
        }
    }
}

// ---------------------------------------------------------------- Update

/**
 * "Update verfügbar": lädt die neue Version herunter und installiert sie ([updateDialogInstall]);
 * ohne Selbst-Update öffnet der Knopf den Download. [onLater] ("Später") und [onDismiss]
 * (Dialog weggetippt) schließen ihn, [onFinished] nach erfolgreicher Installation.
 */
@Composable
fun UpdateDialog(
    update: AppRelease,
    onDismiss: () -> Unit,
    onFinished: () -> Unit = onDismiss,
    onLater: () -> Unit = onDismiss,
) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Null means no download has started. Any value from 0 to 1 shows the progress bar.
    val progress = remember { mutableStateOf<Float?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // `busy` is true only while a download runs without an error. After a failure it turns false
    // again, which re-enables the buttons and offers a retry.
    val busy = progress.value != null && error.value == null
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = ComposableSingletonsComponents.updateAvailableTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version ${update.versionName} ist verfügbar.")
                // Release notes appear only when present and not blank.
                update.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = textMuted) }
                progress.value?.let { p ->
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth(), color = accent)
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val url = app.api.url(update.apk) ?: return@Button
                    if (!supportsSelfUpdate) {
                        // Without self-update, the download link opens outside the app and the
                        // dialog counts as finished immediately.
                        openExternalUrl(url)
                        onFinished()
                        return@Button
                    }
                    error.value = null
                    progress.value = 0f
                    scope.launch {
                        // `updateDialogInstall` suspends until the install attempt ends, updating
                        // `progress` and `error` along the way.
                        updateDialogInstall(url, update, progress, error)
                        // Only a run that left no error message closes the dialog through
                        // `onFinished`. Otherwise the error stays shown with the retry label.
                        if (error.value == null) onFinished()
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
                content = if (error.value != null) ComposableSingletonsComponents.retryLabel
                else ComposableSingletonsComponents.updateLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onLater, enabled = !busy, content = ComposableSingletonsComponents.laterLabel)
        },
    )
}

// ---------------------------------------------------------------- Katalog

/** Metazeile: Jahr, bei Serien dazu die Zahl der Staffeln ("2019 · 3 Staffeln"). */
fun CatalogItem.meta(): String? =
    listOfNotNull(
        year?.toString(),
        if (kind == "series") seasonCount?.let { "$it ${if (it == 1) "Staffel" else "Staffeln"}" } else null,
    ).joinToString(" · ").ifBlank { null }

/** Kontextmenü-Ziel eines Katalogtitels. */
fun CatalogItem.menu(): MenuTarget = MenuTarget(
    kind = kind,
    id = id,
    title = title,
    seriesId = if (kind == "series") id else null,
    seriesTitle = if (kind == "series") title else null,
    isFavorite = isFavorite,
    watched = seriesCounts()?.let { it.total > 0 && it.watched >= it.total } ?: watched,
)

/** Gesehene/alle Folgen einer Serie; null bei Filmen oder ohne Zahlen. */
fun CatalogItem.seriesCounts(): SeriesCounts? {
    // Movies and other kinds never get a counter.
    if (kind != "series") return null
    // Without an episode count there is no counter, so `menu()` falls back to the item's watched
    // flag.
    val total = episodeCount ?: return null
    // A missing watched count is treated as 0, so a series shows, for example, "0/12".
    return SeriesCounts(watchedEpisodes ?: 0, total, id)
}

/** Detailseite eines Katalogtitels. */
fun CatalogItem.screen(): Screen = if (kind == "series") Screen.Series(id) else Screen.Movie(id)

/** Wie [screen]. */
fun CatalogItem.detailScreen(): Screen = screen()

/** Sortierschlüssel: Sortiertitel (sonst Titel), ohne Groß-/Kleinschreibung. */
fun CatalogItem.sortKey(): String = (sortTitle ?: title).lowercase()

// ---------------------------------------------------------------- Texte und Formate

/** Sekunden als Uhrzeit-Angabe: "1:02:03" oder "2:03". */
fun formatClock(seconds: Double): String {
    // Negative values are clamped to 0 and fractions are dropped. For example, 3723.9 becomes
    // 3723, which is 1 h, 2 min, 3 s.
    val t = seconds.coerceAtLeast(0.0).toLong()
    val h = t / 3600
    val m = (t % 3600) / 60
    val s = t % 60
    // Hours appear only when non-zero. 3723 gives "1:02:03", while 123 gives "2:03".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Laufzeit: "1 Std. 45 Min." oder "45 Min."; null ohne Angabe. */
fun formatDuration(seconds: Double?): String? {
    // Null, zero and negative durations all yield null, so no runtime text is shown.
    if (seconds == null || seconds <= 0.0) return null
    // Seconds are rounded to whole minutes first. 6300 s gives 105 minutes, which becomes h = 1
    // and m = 45, or "1 Std. 45 Min.". Anything under 30 s rounds to "0 Min.".
    val minutes = (seconds / 60).roundToInt()
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> "$m Min."
        // Exact hours drop the minutes. For example, 3600 s gives "1 Std.".
        m == 0 -> "$h Std."
        else -> "$h Std. $m Min."
    }
}

// Bibliografische ISO-639-2-Codes, die Locale nicht kennt.
private val BIBLIOGRAPHIC = mapOf(
    "ger" to "de", "fre" to "fr", "dut" to "nl", "chi" to "zh", "cze" to "cs", "gre" to "el",
    "per" to "fa", "rum" to "ro", "slo" to "sk", "alb" to "sq", "arm" to "hy", "baq" to "eu",
    "bur" to "my", "geo" to "ka", "ice" to "is", "mac" to "mk", "mao" to "mi", "may" to "ms",
    "tib" to "bo", "wel" to "cy",
)

/** Deutscher Name einer Sprache ("de", "ger", "eng" …); null ohne Angabe. */
fun languageName(code: String?): String? {
    // The code is trimmed and lowercased so " GER " and "ger" match the table.
    val c = code?.trim()?.lowercase()
    // "und" is treated like a missing value.
    if (c.isNullOrEmpty() || c == "und") return null
    // Bibliographic codes are first mapped to their two-letter tags, so "ger" and "de" both end up
    // as the German name of German.
    val name = Locale.forLanguageTag(BIBLIOGRAPHIC[c] ?: c).getDisplayLanguage(Locale.GERMAN)
    // If `Locale` produces a blank name, the original untrimmed input is returned instead.
    return name.ifBlank { code }
}

/** Spalten eines Poster-Rasters passend zur Breite. */
fun gridCells(width: Dp): GridCells = GridCells.Adaptive(
    when {
        // The minimum cell width grows with the screen width. `GridCells.Adaptive` fits as many
        // cells of at least that width as it can, so a 500 dp wide grid with 110 dp cells gets 4
        // columns before spacing.
        width < 400.dp -> 100.dp
        width < 600.dp -> 110.dp
        width < 900.dp -> 130.dp
        else -> 150.dp
    },
)

/** Kontingent eines Nutzers, z. B. "Filme 2/5 · Serien 0/3 je 7 Tage". */
fun quotaText(q: Quota): String {
    // Unlimited users get a fixed text, and the per-type numbers are skipped.
    if (q.unlimited) return "ohne Kontingent"
    // A null limit is shown as "∞". For example, used 2 with no limit gives "2/∞".
    fun part(used: Int, limit: Int?) = "$used/${limit?.toString() ?: "∞"}"
    // Builds one line for both media types, followed by the period length in days taken from
    // `q.days`.
    return "Filme ${part(q.movie.used, q.movie.limit)} · Serien ${part(q.series.used, q.series.limit)} je ${q.days} Tage"
}

/** Bildtypen der Bildauswahl. */
val IMAGE_LABEL: Map<String, String> = mapOf(
    "poster" to "Poster",
    "backdrop" to "Hintergrund",
    "logo" to "Logo",
    "still" to "Standbild",
    "thumb" to "Vorschaubild",
    "banner" to "Banner",
)

/** Medienart einer Bibliothek. */
val TYPE_LABEL: Map<String, String> = mapOf(
    "movie" to "Filme",
    "series" to "Serien",
)

// Farben der Status-Abzeichen.
val Green = Color(0xFF46D369)
val Blue = Color(0xFF4A90E2)
val Amber = Color(0xFFF5A623)

// Content-Types der Karten in einer Reihe.
const val CT_MOVIE = "movie"
const val CT_SERIES = "series"
const val CT_OTHER = "other"
