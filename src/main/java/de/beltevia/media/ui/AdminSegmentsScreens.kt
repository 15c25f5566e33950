package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.textMuted

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Intro & Abspann: Übersicht der Serien mit ihrer Abdeckung und den Erkennungsläufen, dazu der
// Editor der Marken einer Serie.

/** Warteschlange der Marken-Erkennung (für Abbrechen und Leeren). */
private const val SEGMENTS_LANE = "segments"

/** Übersicht: Erkennung je Bibliothek, Abbrechen der Warteschlange und die Serienliste. */
@Composable
fun AdminSegmentsScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    val state = rememberLoad("admin-segments", tick.value, app.refreshTick) {
        app.api.get<List<SegmentsOverview>>("/api/admin/segments")
    }
    // Stand der Erkennungs-Warteschlange, alle 5 s neu.
    val jobTick = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000)
            jobTick.value++
        }
    }
    val jobs = rememberLoad("admin-jobs", tick.value, jobTick.value) { app.api.get<List<JobLane>>("/api/admin/jobs") }
    val lane = jobs.data?.firstOrNull { it.lane == SEGMENTS_LANE }
    val all = state.data.orEmpty()
    val shown = if (query.isBlank()) all else all.filter { it.title.contains(query.trim(), ignoreCase = true) }
    Page("Intro & Abspann", "Marken für Intro und Abspann je Folge; die Erkennung läuft im Hintergrund.") {
        item {
            Padded {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(lane?.text() ?: "Erkennung", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    NOutlinedButton({ scope.launch { CancelJobAction(app, SEGMENTS_LANE, tick)() } },
                        enabled = lane?.busy == true,
                        content = ComposableSingletonsAdminSegmentsScreens.cancelLabel)
                    NOutlinedButton({ scope.launch { ForceCancelJobAction(app, SEGMENTS_LANE, tick)() } },
                        enabled = lane?.busy == true,
                        content = ComposableSingletonsAdminSegmentsScreens.clearQueueLabel)
                }
            }
        }
        item(content = ComposableSingletonsAdminSegmentsScreens.detectLibraryItem)
        item {
            Padded {
                OutlinedTextField(query, { query = it },
                    label = ComposableSingletonsAdminSegmentsScreens.searchSeriesLabel,
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }
        val error = state.error
        when {
            state.data == null && error != null -> item { Padded { Text(error, color = MaterialTheme.colorScheme.error) } }
            state.data == null -> item(content = ComposableSingletonsAdminScreensKt.loadingItem)
            shown.isEmpty() -> item(content = ComposableSingletonsAdminSegmentsScreens.noSeriesFoundItem)
            else -> items(shown.size, key = { shown[it].id }) { SeriesRow(shown[it], app) }
        }
    }
}

/**
 * Erkennung je Serien-Bibliothek: nur die ungeprüften Folgen oder alle neu. Gesperrte Folgen lässt
 * der Server dabei aus.
 */
@Composable
fun DetectLibraryRow() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<String?>(null) }
    Padded {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (lib in app.libraries.filter { it.mediaType == "series" }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(lib.name, Modifier.weight(1f))
                    NOutlinedButton({
                        scope.launch {
                            info = postDetect(app, "/api/admin/segments/detect",
                                DetectLibraryPostBlock(DetectIn(libraryId = lib.id, force = false)))
                        }
                    }, content = ComposableSingletonsAdminSegmentsScreens.detectUncheckedLabel)
                    NOutlinedButton({
                        scope.launch {
                            info = postDetect(app, "/api/admin/segments/detect",
                                DetectLibraryPostBlock(DetectIn(libraryId = lib.id, force = true)))
                        }
                    }, content = ComposableSingletonsAdminSegmentsScreens.redetectAllLabel)
                }
            }
            info?.let { Text(it, color = textMuted) }
        }
    }
}

/** Startet eine Erkennung; liefert den Text für die Statuszeile. */
internal suspend fun postDetect(app: AppState, path: String, body: (io.ktor.client.request.HttpRequestBuilder) -> Unit): String =
    try {
        val response = app.api.send(HttpMethod.Post, path, body)
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
        response.body<JsonElement>()
        "Erkennung gestartet."
    } catch (e: ApiException) {
        e.message ?: "Fehler"
    }

/** Die Marken aller Folgen einer Serie, nach Staffeln. */
@Composable
fun AdminSegmentsSeriesScreen(id: String, title: String) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val data = remember(id) { mutableStateOf<SeriesSegments?>(null) }
    // Bearbeitete, noch nicht gespeicherte Zeilen je Folgen-ID.
    val rows = remember(id) { mutableStateMapOf<String, SegmentRow>() }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val status = remember(id) { mutableStateOf<String?>(null) }
    val busy = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) { load(app, id, data, rows, error, false) }
    val series = data.value
    Page(title, "Intro & Abspann") {
        item {
            Padded {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NOutlinedButton({
                            scope.launch {
                                status.value = postDetect(app, "/api/admin/segments/detect",
                                    DetectPostBlock(DetectIn(seriesId = id)))
                                load(app, id, data, rows, error, true)
                            }
                        }, enabled = !busy.value,
                            content = ComposableSingletonsAdminSegmentsScreens.detectSeriesLabel)
                        if (rows.isNotEmpty()) {
                            TextButton(onClick = { rows.clear() },
                                content = ComposableSingletonsAdminSegmentsScreens.discardLabel)
                            Button(onClick = {
                                val eps = series?.seasons.orEmpty().flatMap { it.episodes }.filter { it.id in rows }
                                saveEpisodes(rows, app, id, data, error, status, scope, busy, eps)
                            }, enabled = !busy.value,
                                content = ComposableSingletonsAdminSegmentsScreens.saveAllLabel)
                        }
                    }
                    status.value?.let { Text(it, color = textMuted) }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
        if (series == null) {
            if (error.value == null) item(content = ComposableSingletonsAdminScreensKt.listLoadingItem)
        } else {
            for (season in series.seasons) {
                item(key = "h:" + season.id) {
                    Padded {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(seasonTitle(season.number, season.name) +
                                (if (season.locked) " \uD83D\uDD12" else ""),
                                Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold)
                            NOutlinedButton({
                                scope.launch {
                                    status.value = postDetect(app, "/api/admin/segments/detect",
                                        DetectPostBlock(DetectIn(seasonId = season.id)))
                                    load(app, id, data, rows, error, true)
                                }
                            }, enabled = !busy.value,
                                content = ComposableSingletonsAdminSegmentsScreens.detectSeasonLabel)
                        }
                    }
                }
                val eps = season.episodes
                items(eps.size, key = { "e:" + eps[it].id }) {
                    EpisodeItemContent(eps, rows, scope, app, id, busy, data, error, status)(this, it)
                }
            }
        }
    }
}

/**
 * Die Marken einer Folge: Intro, Abspann, Rückblick und Vorschau in Sekunden. Änderungen landen
 * über [onRowsChange] in den ungespeicherten Zeilen; [onSave] speichert nur diese Folge.
 */
@Composable
internal fun EpisodeSegmentsRow(
    episode: SegEpisode,
    row: SegmentRow,
    busy: Boolean,
    onRowsChange: (SegmentRow) -> Unit,
    onDetect: () -> Unit,
    onReset: () -> Unit,
    onLock: (Boolean) -> Unit,
    onSave: () -> Unit,
    onCopy: () -> Unit,
) {
    val s = ComposableSingletonsAdminSegmentsScreens
    Column(
        Modifier.fillMaxWidth().padding(horizontal = LocalLayout.current.sidePadding, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Verdächtige Folgen erscheinen bernsteinfarben, gesperrte mit Schloss.
        Text(
            (episode.episodeNumber?.let { "E$it " } ?: "") + episode.title +
                (if (episode.locked) " \uD83D\uDD12" else ""),
            fontWeight = FontWeight.Medium,
            color = if (episode.suspicious != null) Color(0xFFF8C000) else LocalContentColor.current,
        )
        episode.suspicious?.let { Text("\u26A0 $it", color = textMuted, style = MaterialTheme.typography.bodySmall) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SegField(s.introStartLabel, row.introStart) { onRowsChange(row.copy(introStart = it)) }
            SegField(s.introEndLabel, row.introEnd) { onRowsChange(row.copy(introEnd = it)) }
            SegField(s.creditsStartLabel, row.creditsStart) { onRowsChange(row.copy(creditsStart = it)) }
            SegField(s.recapStartLabel, row.recapStart) { onRowsChange(row.copy(recapStart = it)) }
            SegField(s.recapEndLabel, row.recapEnd) { onRowsChange(row.copy(recapEnd = it)) }
            SegField(s.previewStartLabel, row.previewStart) { onRowsChange(row.copy(previewStart = it)) }
            SegField(s.previewEndLabel, row.previewEnd) { onRowsChange(row.copy(previewEnd = it)) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            NOutlinedButton(onSave, enabled = !busy, content = s.saveLabel)
            TextButton(onClick = onReset, content = s.rowDiscardLabel)
            TextButton(onClick = onCopy) { Text("Auf Staffel übertragen") }
            // Die Erkennung würde gesperrte Marken überschreiben, darum erst entsperren.
            TextButton(onClick = onDetect, enabled = !busy && !episode.locked) { Text("Erkennen") }
            TextButton(onClick = { onLock(!episode.locked) }, enabled = !busy) {
                Text(if (episode.locked) "Entsperren" else "Sperren")
            }
        }
    }
}

/** Ein schmales Zahlenfeld für eine Marke. */
@Composable
private fun SegField(label: @Composable () -> Unit, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = label, singleLine = true, modifier = Modifier.width(120.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}

/** Ein Zahlenfeld mit Beschriftung (Sekunden). */
@Composable
fun NumberField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}

/** Lädt die Marken der Serie; ohne [keepRows] werden ungespeicherte Zeilen verworfen. */
internal suspend fun load(
    app: AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    rows: SnapshotStateMap<String, SegmentRow>,
    error: MutableState<String?>,
    keepRows: Boolean,
) {
    try {
        data.value = app.api.get<SeriesSegments>("/api/admin/segments/series/$seriesId")
        if (!keepRows) rows.clear()
        error.value = null
    } catch (e: ApiException) {
        error.value = e.message
    }
}

/** "Staffel 2 · Name"; ein Name, der nur "Staffel 2" wiederholt, fällt weg. */
internal fun seasonTitle(number: Int, name: String?): String =
    "Staffel $number" + (name?.takeIf { it.isNotBlank() && it != "Staffel $number" }?.let { " · $it" } ?: "")

/** Sekunden als Text: leer ohne Marke, ganze Zahlen ohne Nachkommastellen. */
private fun secText(v: Double?): String = when {
    v == null -> ""
    v == Math.floor(v) -> v.toLong().toString()
    else -> v.toString()
}

/** Die Marken einer Folge als bearbeitbare Zeile. */
internal fun SegEpisode.toRow(): SegmentRow = SegmentRow(
    introStart = secText(introStart),
    introEnd = secText(introEnd),
    creditsStart = secText(creditsStart),
    recapStart = secText(recapStart),
    recapEnd = secText(recapEnd),
    previewStart = secText(previewStart),
    previewEnd = secText(previewEnd),
)

/** Text zu Sekunden; leer oder ungültig gibt null (keine Marke). Komma zählt als Punkt. */
internal fun ti(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

/** Antwort auf das Speichern der Marken. */
@Serializable
internal data class MarkersSaved(
    val updated: Int = 0,
    @SerialName("backup_dir") val backupDir: String = "",
)

/**
 * Überschreibt die Marken der genannten Folgen (ID → Zeile) in einem Aufruf. Gespeicherte Marken
 * werden gesperrt, damit eine spätere Erkennung sie nicht überschreibt.
 */
internal suspend fun overwriteMarkers(app: AppState, seriesId: String, eps: List<Pair<String, SegmentRow>>): MarkersSaved {
    // {"episodes": [{"id": …, "intro_start": …, …, "locked": true}, …]}; empty fields go as null.
    val body: JsonObject = buildJsonObject {
        put("episodes", buildJsonArray {
            for ((id, r) in eps) {
                add(buildJsonObject {
                    put("id", id)
                    put("intro_start", ti(r.introStart))
                    put("intro_end", ti(r.introEnd))
                    put("credits_start", ti(r.creditsStart))
                    put("recap_start", ti(r.recapStart))
                    put("recap_end", ti(r.recapEnd))
                    put("preview_start", ti(r.previewStart))
                    put("preview_end", ti(r.previewEnd))
                    put("locked", true)
                })
            }
        })
    }
    val response = app.api.send(HttpMethod.Put, "/api/admin/segments/series/$seriesId", SaveEpisodesPutBlock(body))
    if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
    return response.body<MarkersSaved>()
}

/** Übernimmt eine bearbeitete Zeile in die ungespeicherten Zeilen. */
internal class SegmentRowUpdate(
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val episode: SegEpisode,
) : (SegmentRow) -> Unit {
    override fun invoke(row: SegmentRow) {
        rows[episode.id] = row
    }
}

/** Verwirft die ungespeicherten Änderungen einer Folge. */
internal class SegmentRowsReset(
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val episode: SegEpisode,
) : () -> Unit {
    override fun invoke() {
        rows.remove(episode.id)
    }
}

/** Startet die Erkennung für eine Folge und lädt danach neu (ungespeicherte Zeilen bleiben). */
internal class SegmentDetectAction(
    private val episode: SegEpisode,
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val app: AppState,
    private val seriesId: String,
    private val data: MutableState<SeriesSegments?>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            try {
                status.value = postDetect(app, "/api/admin/videos/${episode.id}/segments-detect",
                    DetectPostBlock(DetectIn()))
                load(app, seriesId, data, rows, error, true)
            } finally {
                busy.value = false
            }
        }
    }
}

/** Sperrt oder entsperrt die Marken einer Folge ([path]) und lädt danach neu. */
internal fun lockEpisodeSegments(
    app: AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    rows: SnapshotStateMap<String, SegmentRow>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    path: String,
    locked: Boolean,
) {
    busy.value = true
    scope.launch {
        try {
            val response = app.api.send(HttpMethod.Put, path, LockPutBlock(LockIn(locked)))
            if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
            status.value = if (locked) "Gesperrt." else "Entsperrt."
            load(app, seriesId, data, rows, error, true)
        } catch (e: ApiException) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
