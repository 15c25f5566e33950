package de.beltevia.media.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.beltevia.media.PlayerSnapshot
import de.beltevia.media.accent
import de.beltevia.media.ui.languageName

// Horizontal timeline bar: background track, optional range, buffered part, progress and thumb.
private fun DrawScope.drawTimelineBar(
    rangeActive: Boolean,
    rangeEnd: Double,
    rangeStart: Double,
    position: Double,
    buffered: Double,
    duration: Double,
    expanded: Boolean,
) {
    val trackHeight = (if (expanded) 8 else 5).dp.toPx()
    val top = size.height / 2f - trackHeight / 2f
    fun timelineX(value: Double): Float =
        if (duration > 0) (value / duration).toFloat().coerceIn(0f, 1f) * size.width else 0f
    drawRoundRect(
        color = Color(0x33FFFFFF),
        topLeft = Offset(0f, top),
        size = Size(size.width, trackHeight),
        cornerRadius = CornerRadius(trackHeight / 2f),
    )
    // The range is drawn only when non-empty, so its width is never negative.
    if (rangeActive && rangeEnd > rangeStart) {
        drawRect(
            color = Color(0x55FFFFFF),
            topLeft = Offset(timelineX(rangeStart), top),
            size = Size(timelineX(rangeEnd) - timelineX(rangeStart), trackHeight),
        )
    }
    // The buffered segment starts at the earlier of position and buffered. If buffered is at or
    // behind position, nothing is drawn. With a range active, it never starts before rangeStart.
    var bufferedFrom = minOf(position, buffered)
    if (rangeActive) {
        bufferedFrom = maxOf(rangeStart, bufferedFrom)
    }
    if (buffered > bufferedFrom) {
        drawRect(
            color = Color(0xAAFFFFFF),
            topLeft = Offset(timelineX(bufferedFrom), top),
            size = Size(timelineX(buffered) - timelineX(bufferedFrom), trackHeight),
        )
    }
    // Progress and thumb are drawn last so they cover the track, range and buffered layers.
    drawRect(color = accent, topLeft = Offset(0f, top), size = Size(timelineX(position), trackHeight))
    drawCircle(
        color = accent,
        radius = (if (expanded) 10 else 7).dp.toPx(),
        center = Offset(timelineX(position), size.height / 2f),
    )
}

@Composable
private fun TrackDialog(
    sheet: Sheet,
    c: PlayerController,
    snap: PlayerSnapshot,
    onClose: () -> Unit,
) {
    // Without a plan the dialog shows nothing.
    val plan = c.plan ?: return
    // These values must match the first element of each entry for the radio check to hold. Audio
    // uses the index as a string, and quality uses "auto" while auto is on.
    val selectedValue: String? = when (sheet) {
        Sheet.AUDIO -> plan.audioIndex.toString()
        Sheet.SUBTITLE -> c.activeSubtitle
        Sheet.QUALITY -> if (plan.qualityAuto) "auto" else plan.quality
    }
    val title = when (sheet) {
        Sheet.AUDIO -> "Tonspur"
        Sheet.SUBTITLE -> "Untertitel"
        Sheet.QUALITY -> "Qualität"
    }

    val entries: List<Pair<String?, String>> = when (sheet) {
        Sheet.AUDIO -> plan.audioTracks.map { t ->
            t.index.toString() to listOfNotNull(
                languageName(t.language) ?: "Spur ${t.index + 1}",
                t.title,
                listOfNotNull(
                    t.codec?.uppercase(),
                    when (t.channels) { 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; 1 -> "Mono"; else -> null },
                ).joinToString(" ").ifBlank { null },
            ).joinToString(" – ")
        }

        // The "Aus" row carries a null value, so choosing it passes null to selectSubtitle. It
        // shows as selected while activeSubtitle is null.
        Sheet.SUBTITLE -> listOf<Pair<String?, String>>(null to "Aus") + plan.subtitleTracks.map { t ->
            t.id to listOfNotNull(
                languageName(t.language) ?: "Unbekannt",
                "erzwungen".takeIf { t.forced },
                t.title?.takeIf { !it.contains("forced", true) },
                t.format,
                "eingebrannt".takeIf { t.kind == "image" },
            ).joinToString(" · ")
        }

        Sheet.QUALITY -> listOf<Pair<String?, String>>(
            "auto" to if (plan.qualityAuto) "Auto (${plan.qualityLabel})" else "Auto",
        ) + plan.qualities.map { it.id to it.label }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Schließen") } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.widthIn(max = 480.dp)) {
                items(entries) { (value, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                when (sheet) {
                                    // The index goes back to an Int; a value that does not parse
                                    // is ignored.
                                    Sheet.AUDIO -> value?.toIntOrNull()?.let { c.selectAudio(it) }
                                    Sheet.SUBTITLE -> c.selectSubtitle(value)
                                    Sheet.QUALITY -> value?.let { c.changeQuality(it) }
                                }
                                onClose()
                            }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = value == selectedValue, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Text(label, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    if (snap.error != null) {
                        Text(
                            snap.error,
                            color = Color.Red,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
            }
        },
    )
}
