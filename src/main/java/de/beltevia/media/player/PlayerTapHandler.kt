/*
 * Turns taps on the player surface into fullscreen, skip or controls changes through
 * detectTapGestures, which reports a single tap only once no second tap follows. Both paths
 * advance interactTick, the double tap through touch.
 */
package de.beltevia.media.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import de.beltevia.media.PlatformPlayer

// Double tap toggles fullscreen (desktop) or skips by half of the screen tapped; single tap toggles controls.
class PlayerTapHandler(
    private val isDesktop: Boolean,
    private val ctl: PlayerController,
    private val player: PlatformPlayer,
    private val fullscreen: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val interactTick: MutableState<Int>,
) : PointerInputEventHandler {
    /**
     * Suspends for as long as pointer input stays attached, since detectTapGestures keeps waiting
     * for further gestures.
     */
    override suspend fun PointerInputScope.invoke() {
        // On a 1080 px wide touch screen, a double tap at x = 400 is below 540, so skip gets
        // -10.0; at x = 700 it gets 10.0.
        detectTapGestures(
            onDoubleTap = { offset ->
                if (isDesktop) fullscreen.value = !fullscreen.value
                else ctl.skip(if (offset.x < size.width / 2) -10.0 else 10.0, player.state.value)
                touch(controls, interactTick)
            },
            onTap = {
                controls.value = !controls.value
                interactTick.value++
            },
        )
    }
}
