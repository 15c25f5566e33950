/*
 * Serializable playback progress for one video, mapped to the snake_case JSON keys video_id and
 * position_seconds.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgressIn(
    @SerialName("video_id") val videoId: String,
    @SerialName("position_seconds") val positionSeconds: Double,
    val completed: Boolean,
)
