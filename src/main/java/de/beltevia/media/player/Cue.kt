package de.beltevia.media.player

/**
 * A subtitle cue shown from [start] to [end] with the given [text].
 */
data class Cue(val start: Double, val end: Double, val text: String)
