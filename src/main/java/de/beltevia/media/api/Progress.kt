/*
 * Carries playback progress for one video in a serializable form.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only video_id is required; a missing position decodes as 0.0 and a missing completed as false.
 */
@Serializable
data class Progress(
    @SerialName("video_id") val videoId: String,
    @SerialName("position_seconds") val positionSeconds: Double = 0.0,
    val completed: Boolean = false,
)
