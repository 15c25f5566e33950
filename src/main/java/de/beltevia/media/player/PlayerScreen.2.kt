package de.beltevia.media.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import de.beltevia.media.AppState
import de.beltevia.media.PlatformPlayer
import de.beltevia.media.Screen
import de.beltevia.media.rememberRandom

/**
 * Keys must match the mode strings in cycleFit. Every mode it produces has an entry here, so the
 * label lookup never yields null.
 */
private val FIT_LABEL = mapOf("original" to "Original", "zoom" to "Füllen", "stretch" to "Strecken")
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readCounter(state: MutableState<Int>) = state.value
private fun writeCounter(state: MutableState<Int>, v: Int) { state.value = v }
private fun readSheet(state: MutableState<Sheet>) = state.value
private fun readNumber(state: MutableState<Double>) = state.value
private fun readPaused(state: MutableState<Boolean>) = state.value
private fun writePaused(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readVolume(state: MutableState<Float>) = state.value
private fun writeVolume(state: MutableState<Float>, v: Float) { state.value = v }
private fun readOverlay(state: MutableState<Boolean>) = state.value
private fun writeOverlay(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readFit(state: MutableState<String>) = state.value
private fun readLabel(state: MutableState<String>) = state.value

// Zyklisch zwischen den drei Einpassungs-Modi wechseln ("original", "zoom",
// "stretch") und dabei zugleich die sichtbare Beschriftung nachziehen (die hängt
// über FIT_LABEL am Modus).
private fun cycleFit(fitState: MutableState<String>, labelState: MutableState<String>) {
    val cur = readFit(fitState)
    // Any unrecognised value falls back to "original", so an unexpected mode resets the cycle.
    val next = when (cur) {
        "original" -> "zoom"
        "zoom" -> "stretch"
        else -> "original"
    }
    writeFit(fitState, next)
    writeLabel(labelState, "Bild: " + FIT_LABEL[readFit(fitState)])
}

// Zur nächsten Episode bzw. zum nächsten Zufallsvideo wechseln, sonst zurück;
// im Abspann wird die laufende Episode vorher abgeschlossen
private fun goNext(controller: PlayerController, state: AppState, screen: Screen.Player) {
    // The episode is finished only in the credits and only when a next episode exists, before
    // navigating away.
    if (controller.inCredits && controller.meta?.nextEpisodeId != null) controller.finishEpisode()
    val nextEpisode = controller.meta?.nextEpisodeId
    val randomCandidate = controller.randomNext
    when {
        // A next episode takes precedence over a random pick and always auto-plays.
        nextEpisode != null ->
            state.nav.replace(Screen.Player(videoId = nextEpisode, autoPlay = true))
        controller.isRandomRun() && randomCandidate != null -> {
            // The candidate is remembered before navigating, and screen.random is carried over so
            // the random run continues.
            rememberRandom(state, randomCandidate.id)
            state.nav.replace(Screen.Player(videoId = randomCandidate.id, random = screen.random))
        }
        else -> state.nav.back()
    }
}

// Zurück-Taste: ist der Zustand gesetzt, wird er zuerst zurückgenommen, sonst zurück navigieren
private fun handleBack(fullscreen: Boolean, state: AppState, pausedState: MutableState<Boolean>) {
    when {
        // Outside fullscreen, Back always navigates, even when paused is set.
        fullscreen && readPaused(pausedState) -> writePaused(pausedState, false)
        else -> state.nav.back()
    }
}

// Aktivität melden: Flag setzen und Zähler erhöhen
private fun touch(touched: MutableState<Boolean>, generation: MutableState<Int>) {
    writeFlag(touched, true)
    writeCounter(generation, readCounter(generation) + 1)
}

// Tastenkürzel: Space/K Wiedergabe/Pause, Pfeile links/rechts ±10 s, hoch/runter Lautstärke,
// Z Bildgröße, M und F schalten je einen Zustand um. Solange stillAsk offen ist, werden keine
// Tasten behandelt.
private fun onKey(
    controller: PlayerController,
    player: PlatformPlayer,
    openOverlay: MutableState<Boolean>,
    volume: MutableState<Float>,
    fitMode: MutableState<String>,
    fitLabel: MutableState<String>,
    usePaused: MutableState<Boolean>,
    revealed: MutableState<Boolean>,
    generation: MutableState<Int>,
    event: KeyEvent,
): Boolean {
    // Returning false leaves the event unconsumed, so other handlers still receive it.
    if (event.type != KeyEventType.KeyDown || controller.stillAsk != null) return false
    // One snapshot is used, so play/pause and skip decide against the same state.
    val snap = player.state.value
    val consumed = when (event.key) {
        Key.Spacebar, Key.K -> { if (snap.isPlaying) player.pause() else player.play(); true }
        Key.DirectionLeft -> { controller.skip(-10.0, snap); true }
        Key.DirectionRight -> { controller.skip(10.0, snap); true }
        Key.DirectionUp -> {
            writeOverlay(openOverlay, false)
            // Steps of 0.05 are clamped to 0..1. For example, 0.98 goes to 1.0. Only the Up key
            // also closes the overlay.
            writeVolume(volume, (readVolume(volume) + 0.05f).coerceAtMost(1f)); true
        }
        Key.DirectionDown -> { writeVolume(volume, (readVolume(volume) - 0.05f).coerceAtLeast(0f)); true }
        Key.Z -> { cycleFit(fitMode, fitLabel); true }
        Key.M -> { writeOverlay(openOverlay, !readOverlay(openOverlay)); true }
        Key.F -> { writePaused(usePaused, !readPaused(usePaused)); true }
        else -> false
    }
    // Only handled keys count as activity. Unhandled keys do not bump the counter.
    if (consumed) touch(revealed, generation)
    return consumed
}
