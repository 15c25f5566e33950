/*
 * Maps a horizontal drag on the timeline to playback times with timeAt, keeping the latest one in
 * last. dragging is true from drag start until end or cancel, so other code can tell a drag is
 * running. onDrag receives every intermediate time, while onSeek receives only the final one.
 */
package de.beltevia.media.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Drag the playhead: live preview while moving, one seek on release or cancel.
class TimelineDragHandler(
    private val onDrag: (Double) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val widthPx: Float,
    private val duration: Double,
    private val last: MutableState<Double>,
    private val onSeek: (Double) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Cancel also seeks, so an interrupted drag still commits the last previewed time; the
        // start position is recorded too, so a drag with no further movement seeks there.
        detectHorizontalDragGestures(
            onDragStart = { start ->
                dragging.value = true
                last.value = timeAt(widthPx, duration, start.x)
                onDrag(last.value)
            },
            onDragEnd = { dragging.value = false; onSeek(last.value) },
            onDragCancel = { dragging.value = false; onSeek(last.value) },
            onHorizontalDrag = { change, _ ->
                last.value = timeAt(widthPx, duration, change.position.x)
                onDrag(last.value)
            },
        )
    }
}
