package de.beltevia.media.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.beltevia.media.accent

private val FIT_LABEL = mapOf(
    "original" to "Original",
    "zoom" to "F\u00fcllen",
    "stretch" to "Strecken",
)

@Composable
private fun RoundButton(
    size: Dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0x66000000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Seek bar: a tap seeks directly, a horizontal drag reports the preview
 * time through [onDrag] and seeks with [onSeek] when released.
 */
@Composable
private fun Timeline(
    duration: Double,
    position: Double,
    buffered: Double,
    ready: Double,
    offset: Double,
    hls: Boolean,
    onDrag: (Double) -> Unit,
    onSeek: (Double) -> Unit
) {
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableStateOf(0.0) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp),
    ) {
        // Width is at least one pixel, so timeAt never divides by zero before layout has measured
        // the bar.
        val width = constraints.maxWidth.toFloat().coerceAtLeast(1f)

        // Maps a horizontal pixel position to a time within the duration.
        fun timeAt(x: Float): Double = (x / width).coerceIn(0f, 1f) * duration

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(duration) {
                    detectTapGestures { point ->
                        onSeek(timeAt(point.x))
                    }
                }
                .pointerInput(duration) {
                    // A cancelled drag clears the dragging state without calling onSeek, so
                    // playback stays where it was.
                    detectHorizontalDragGestures(
                        onDragStart = { point ->
                            dragging = true
                            dragValue = timeAt(point.x)
                            onDrag(dragValue)
                        },
                        onDragEnd = {
                            dragging = false
                            onSeek(dragValue)
                        },
                        onDragCancel = { dragging = false },
                    ) { change, _ ->
                        change.consume()
                        // The last value stored here is what onDragEnd seeks to.
                        dragValue = timeAt(change.position.x)
                        onDrag(dragValue)
                    }
                },
        ) {
            val y = size.height / 2
            val stroke = if (dragging) 6.dp.toPx() else 4.dp.toPx()

            // Returns 0 when the duration is zero or negative, avoiding a NaN from 0/0. For
            // example, time 30 of duration 120 on a 400 px bar gives x = 100.
            fun xAt(time: Double): Float =
                if (duration > 0) ((time / duration).coerceIn(0.0, 1.0) * size.width).toFloat() else 0f

            // Layers are drawn back to front: full track, prepared range, buffered range, played
            // range, then the thumb on top.
            drawLine(Color.White.copy(alpha = 0.2f), Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
            if (hls) {
                // Range the server has already prepared for streaming.
                drawLine(
                    Color.White.copy(alpha = 0.2f),
                    Offset(xAt(offset), y),
                    Offset(xAt(ready), y),
                    stroke,
                    StrokeCap.Round,
                )
            }
            drawLine(Color.White.copy(alpha = 0.35f), Offset(0f, y), Offset(xAt(buffered), y), stroke, StrokeCap.Round)
            // The thumb follows position rather than dragValue, so it moves only when the caller
            // updates position.
            drawLine(accent, Offset(0f, y), Offset(xAt(position), y), stroke, StrokeCap.Round)
            drawCircle(
                Color.White,
                radius = if (dragging) 8.dp.toPx() else 6.dp.toPx(),
                center = Offset(xAt(position), y),
            )
        }
    }
}
