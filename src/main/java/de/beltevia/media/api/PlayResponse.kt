/*
 * Holds a playback reply decoded from JSON by kotlinx.serialization: stream address, start offset,
 * audio, quality and subtitle choices, and the available options for each.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without mode or stream_url; any other absent key takes its default, e.g. quality
 * becomes "max" and quality_auto true.
 */
@Serializable
data class PlayResponse(
    val mode: String,
    @SerialName("stream_url") val streamUrl: String,
    val offset: Double = 0.0,
    val duration: Double? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("audio_index") val audioIndex: Int = 0,
    @SerialName("audio_tracks") val audioTracks: List<AudioTrack> = emptyList(),
    val reason: String? = null,
    val quality: String = "max",
    @SerialName("quality_label") val qualityLabel: String = "",
    @SerialName("quality_auto") val qualityAuto: Boolean = true,
    val qualities: List<QualityOption> = emptyList(),
    val bitrate: Long? = null,
    @SerialName("subtitle_tracks") val subtitleTracks: List<SubtitleTrack> = emptyList(),
    val subtitle: String? = null,
    @SerialName("subtitle_burned") val subtitleBurned: Boolean = false,
)
