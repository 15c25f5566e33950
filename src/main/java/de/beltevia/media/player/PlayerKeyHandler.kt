package de.beltevia.media.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import de.beltevia.media.PlatformPlayer

// Key handling for the player; keys are only handled on desktop.
class PlayerKeyHandler(
    private val isDesktop: Boolean,
    private val ctl: PlayerController,
    private val player: PlatformPlayer,
    private val muted: MutableState<Boolean>,
    private val volume: MutableState<Float>,
    private val fit: MutableState<String>,
    private val fitHint: MutableState<String?>,
    private val fullscreen: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val interactTick: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    /**
     * Short-circuits off desktop, so onKey never runs there and false is returned,
     * leaving the key event unhandled.
     */
    override fun invoke(event: KeyEvent): Boolean = isDesktop && onKey(
        ctl, player, muted, volume, fit, fitHint, fullscreen, controls, interactTick, event
    )
}
