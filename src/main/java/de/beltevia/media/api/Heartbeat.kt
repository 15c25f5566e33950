/*
 * Declares a kotlinx-serialization record whose snake_case JSON keys, such as play_id and
 * quality_auto, map onto camelCase Kotlin properties.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only playId, videoId, position and state must be present when decoding. Any other absent key
 * takes its default, which is null except for qualityAuto (false) and fullscreen (true).
 */
@Serializable
data class Heartbeat(
    @SerialName("play_id") val playId: String,
    @SerialName("video_id") val videoId: String,
    val position: Double,
    val duration: Double? = null,
    val state: String,
    val mode: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    val quality: String? = null,
    @SerialName("quality_label") val qualityLabel: String? = null,
    @SerialName("quality_auto") val qualityAuto: Boolean = false,
    val bitrate: Long? = null,
    @SerialName("audio_index") val audioIndex: Int? = null,
    val buffered: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fullscreen: Boolean = true,
    val reason: String? = null,
    val subtitle: String? = null,
    val ack: String? = null
)
