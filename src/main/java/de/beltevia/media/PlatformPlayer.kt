package de.beltevia.media

import kotlinx.coroutines.flow.StateFlow

/** Platform video player. */
interface PlatformPlayer {
    /**
     * Emits the current player snapshot; collectors see the latest value.
     */
    val state: StateFlow<PlayerSnapshot>
    fun load(url: String, hls: Boolean, startSeconds: Double, audioIndex: Int?)
    fun play()
    fun pause()
    /**
     * Seconds, the same unit as startSeconds in load.
     */
    fun seekTo(seconds: Double)
    fun selectAudioTrack(index: Int)
    /** How the video fits the view; a no-op by default. */
    fun setFitMode(mode: String) {}
    /** Sets the player volume; a no-op by default. */
    fun setVolume(volume: Float, muted: Boolean) {}
    /** Whether the player applies [setVolume] itself; false by default. */
    val hasVolumeControl: Boolean get() = false
    fun release()
}
