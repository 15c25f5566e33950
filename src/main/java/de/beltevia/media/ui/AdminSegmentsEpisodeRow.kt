/*
 * Renders one episode as a title line followed by three number fields bound to this episode's
 * entry in the shared rows map. Each edit replaces that entry with a copied SegmentRow, so the map
 * holds the unsaved local state of the screen. "Speichern" hands only this episode to saveEpisodes
 * and is disabled while busy is true. "Zurücksetzen" overwrites the entry with e.toRow().
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState

import kotlinx.coroutines.CoroutineScope

/** Eine Episode mit editierbaren Intro-/Abspann-Marken. */
@Composable
internal fun EpisodeRow(
    e: SegEpisode,
    row: SegmentRow?,
    rows: SnapshotStateMap<String, SegmentRow>,
    app: AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // Bearbeitete Zeile in den lokalen Stand übernehmen
    val onChange: (SegmentRow) -> Unit = { rows[e.id] = it }
    Column(Modifier.fillMaxWidth()
        .padding(horizontal = LocalLayout.current.sidePadding, vertical = 6.dp)) {
        // The title reads e.g. "E3 Pilot"; without an episodeNumber it starts with a bare space.
        // It is drawn in yellow whenever suspicious is non-null.
        Text(
            (e.episodeNumber?.let { "E$it" } ?: "") + " " + e.title,
            fontWeight = FontWeight.Medium,
            color = if (e.suspicious != null) Color(0xFFF8C000) else LocalContentColor.current,
        )
        // If row is null, the composable returns after the title, so no fields or buttons appear
        // for this episode.
        val rr = row ?: return
        // Each field copies rr with one value changed, so the other two markers keep the values
        // from the last recomposition.
        NumberField("Intro-Start (s)", rr.introStart) {
            onChange(rr.copy(introStart = it))
        }
        NumberField("Intro-Ende (s, leer = keines)", rr.introEnd) {
            onChange(rr.copy(introEnd = it))
        }
        NumberField("Abspann-Start (s)", rr.creditsStart) {
            onChange(rr.copy(creditsStart = it))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = {
                saveEpisodes(rows, app, seriesId, data, error,
                             status, scope, busy, listOf(e))
            }, enabled = !busy.value) { Text("Speichern") }
            // Unlike the save button, this one stays enabled while busy.
            TextButton(onClick = {
                rows[e.id] = e.toRow()
            }) { Text("Zurücksetzen") }
        }
    }
}
