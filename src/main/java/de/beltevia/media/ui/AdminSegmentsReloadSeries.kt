/*
 * Starts load for the series in scope and returns at once, without waiting for it to finish; data,
 * rows and error are handed on to load.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import de.beltevia.media.AppState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Liest die Serie im Hintergrund neu ein. */
internal fun reloadSeries(
    app: AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    rows: SnapshotStateMap<String, SegmentRow>,
    error: MutableState<String?>,
    scope: CoroutineScope,
) {
    scope.launch {
        load(app, seriesId, data, rows, error, true)
    }
}
