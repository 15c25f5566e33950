package de.beltevia.media.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Überträgt die Marken einer Folge (auch ungespeicherte) auf die übrigen Folgen der Liste
 * [items], also derselben Staffel. Gesperrte Folgen behalten ihre Marken; gespeichert wird erst
 * mit "Alle speichern".
 */
internal class AdminSegmentsCopyRowAction(
    private val items: List<*>,
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val episode: SegEpisode,
) : () -> Unit {
    override fun invoke() {
        val row = rows[episode.id] ?: episode.toRow()
        for (e in items.filterIsInstance<SegEpisode>()) {
            if (e.id != episode.id && !e.locked) rows[e.id] = row
        }
    }
}
