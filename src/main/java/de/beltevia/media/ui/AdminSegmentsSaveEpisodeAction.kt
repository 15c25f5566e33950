/*
 * Binds everything saveEpisodes needs for a single episode, so the save can be passed on as a
 * plain () -> Unit, for example as an onClick.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.beltevia.media.AppState
import kotlinx.coroutines.CoroutineScope

/** "Speichern" einer einzelnen Folge: [saveEpisodes] mit nur dieser Folge. */
internal class AdminSegmentsSaveEpisodeAction(
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val app: AppState,
    private val seriesId: String,
    private val data: MutableState<SeriesSegments?>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val episode: SegEpisode,
) : () -> Unit {
    /**
     * The shared rows map is read only inside saveEpisodes, so the save sends the edits present at
     * click time.
     */
    override fun invoke() {
        saveEpisodes(rows, app, seriesId, data, error, status, scope, busy, listOf(episode))
    }
}
