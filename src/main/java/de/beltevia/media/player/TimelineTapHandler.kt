/*
 * Converts a single tap on the timeline into one seek, using the same timeAt mapping from x
 * position, bar width and duration as the drag handler.
 */
package de.beltevia.media.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap to seek.
class TimelineTapHandler(
    private val onSeek: (Double) -> Unit,
    private val widthPx: Float,
    private val duration: Double,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onSeek(timeAt(widthPx, duration, it.x)) })
    }
}
