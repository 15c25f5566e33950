package de.beltevia.media.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Pointer movement without a pressed button counts as activity; events are not consumed.
suspend fun AwaitPointerEventScope.handlePointerActivity(
    controls: MutableState<Boolean>,
    interactTick: MutableState<Int>,
) {
    while (true) {
        // The Initial pass sees each event before child handlers, and nothing is consumed, so taps
        // and drags below still work.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Move && e.changes.none { it.pressed }) {
            touch(controls, interactTick)
        }
    }
}
