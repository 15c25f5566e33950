package de.beltevia.media.player

import de.beltevia.media.api.PlayResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.TimeSource

// Seeks within the loaded media once enough of it is available; otherwise reloads at the wanted position.
internal suspend fun CoroutineScope.seekWhenReady(
    controller: PlayerController, rel: Double, produced: Double, target: Double, response: PlayResponse
) {
    // Target lies outside what has been produced so far: reload instead of waiting.
    if (!(rel >= 0.0) || !(rel <= produced + 30)) {
        // Negated comparisons also send a NaN position down this path. A pending seekTarget wins
        // over target.
        delay(500); controller.load(controller.seekTarget ?: target, response.audioIndex); return
    }
    val deadline = TimeSource.Monotonic.markNow()
    // Wait up to 10 seconds for the player's duration to reach the target.
    while (isActive && deadline.elapsedNow().inWholeMilliseconds < 10_000) {
        // Ready only once two seconds of media exist past the target.
        val ready = rel <= controller.player.state.value.durationSec - 2
        // Clearing seekTarget stops later loads from reusing this position.
        if (ready) { controller.seekTarget = null; controller.player.seekTo(rel); return }
        delay(250)
    }
    controller.load(controller.seekTarget ?: target, response.audioIndex)
}
