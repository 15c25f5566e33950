/*
 * Models a transcode status serialized as JSON, with throttled and finished flags.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults, null or false.
 */
@Serializable
data class TranscodeState(
    @SerialName("ready_until") val readyUntil: Double? = null,
    val throttled: Boolean = false,
    val finished: Boolean = false,
)
