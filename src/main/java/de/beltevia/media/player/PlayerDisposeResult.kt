/*
 * Ends a disposable effect by closing the controller with the player's current state, read before
 * the player is released.
 */
package de.beltevia.media.player

import androidx.compose.runtime.DisposableEffectResult
import de.beltevia.media.PlatformPlayer
import kotlinx.coroutines.GlobalScope

class PlayerDisposeResult(
    private val ctl: PlayerController,
    private val player: PlatformPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        ctl.close(player.state.value, GlobalScope)
        player.release()
    }
}
