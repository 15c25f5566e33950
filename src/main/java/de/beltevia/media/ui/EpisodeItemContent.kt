/*
 * Renders one episode of a series' segment editor inside a lazy list. It looks up the episode by
 * index and shows either its edited row or a row built from the episode, then wires the row's
 * detect, reset, lock, save and copy callbacks. Each callback is remembered, keyed on the episode
 * and on whatever else it captures, so recomposition reuses the same action objects. All actions
 * share the rows map and the busy, data, error and status states, which lets one episode's work
 * update the whole screen.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.beltevia.media.AppState
import kotlinx.coroutines.CoroutineScope

internal class EpisodeItemContent(
    val items: List<*>,
    val rows: SnapshotStateMap<String, SegmentRow>,
    val coroutineScope: CoroutineScope,
    val app: AppState,
    val seriesId: String,
    val busyDelegate: MutableState<Boolean>,
    val dataDelegate: MutableState<SeriesSegments?>,
    val errorDelegate: MutableState<String?>,
    val statusDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items is List<*>, so a non-SegEpisode entry makes this cast throw; index must lie within
        // items.
        val episode = items[index] as SegEpisode
        // An edited row stored under the episode id takes priority; otherwise a fresh row is
        // derived from the episode, and this code does not store it.
        val row = rows[episode.id] ?: episode.toRow()
        // Reading the state during composition makes this item recompose whenever busy changes.
        val busy = busyDelegate.value
        val onRowsChange = remember(episode) { SegmentRowUpdate(rows, episode) }

        // The scope, app and series id are keys because the action captures them; the state
        // holders are not keys, so the action keeps the ones it first captured.
        val onDetect = remember(coroutineScope, app, seriesId, episode) {
            SegmentDetectAction(
                episode,
                rows,
                app,
                seriesId,
                dataDelegate,
                errorDelegate,
                statusDelegate,
                coroutineScope,
                busyDelegate,
            )
        }

        val onReset = remember(episode) { SegmentRowsReset(rows, episode) }

        // The lambda takes the new locked flag and sends it to the endpoint built from this
        // episode's id, along with the shared states.
        val onLock = remember(coroutineScope, app, seriesId, episode) {
            { locked: Boolean ->
                lockEpisodeSegments(
                    app,
                    seriesId,
                    dataDelegate,
                    rows,
                    errorDelegate,
                    coroutineScope,
                    busyDelegate,
                    statusDelegate,
                    "/api/admin/videos/${episode.id}/segments-lock",
                    locked,
                )
            }
        }

        // Speichert nur diese Folge; Übertragen kopiert ihre Marken auf die übrigen Folgen der Staffel.
        val onSave = remember(coroutineScope, app, seriesId, episode) {
            AdminSegmentsSaveEpisodeAction(rows, app, seriesId, dataDelegate, errorDelegate,
                statusDelegate, coroutineScope, busyDelegate, episode)
        }
        // items is a key as well, because the copy action is given the whole episode list to copy
        // into.
        val onCopy = remember(items, episode) { AdminSegmentsCopyRowAction(items, rows, episode) }

        EpisodeSegmentsRow(
            episode = episode,
            row = row,
            busy = busy,
            onRowsChange = onRowsChange,
            onDetect = onDetect,
            onReset = onReset,
            onLock = onLock,
            onSave = onSave,
            onCopy = onCopy,
        )
    }
}
