package de.beltevia.media

/** Momentaufnahme des Players: Position/Dauer/Puffer/Status. */
data class PlayerSnapshot(
    val positionSec: Double = 0.0,
    val durationSec: Double = 0.0,
    val bufferedSec: Double = 0.0,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = true,
    val ended: Boolean = false,
    val error: String? = null,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0
)
