/*
 * Sends the markers of the given episodes in one overwriteMarkers call, then fetches the series
 * again and stores the result in data.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun saveEpisodes(
    rows: SnapshotStateMap<String, SegmentRow>,
    app: de.beltevia.media.AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    eps: List<SegEpisode>,
) {
    // These are set synchronously before launch, so a button bound to busy is disabled at once;
    // finally resets busy even on failure.
    busy.value = true; error.value = null; status.value = "Speichere ${eps.size} Episode(n) ..."
    scope.launch {
        try {
            val res = overwriteMarkers(app, seriesId, eps.map { e ->
                val r = rows[e.id] ?: e.toRow()
                e.id to r
            })
            status.value = "${res.updated} Episode(n) gespeichert · ${res.backupDir}"
            // Gespeicherten Stand neu einlesen
            val fresh = app.api.get<SeriesSegments>("/api/admin/segments/series/$seriesId")
            data.value = fresh
        } catch (ex: Throwable) {
            // If overwriteMarkers throws, status still shows the "Speichere" text next to the
            // error.
            error.value = ex.message
        } finally { busy.value = false }
    }
}
