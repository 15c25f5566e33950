package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eine Wiedergabe, wie sie der Admin unter Aktivität sieht (aus den Heartbeats).
 */
@Serializable
data class PlaySession(
    @SerialName("play_id") val playId: String,
    @SerialName("video_id") val videoId: String? = null,
    val title: String = "",
    val email: String = "",
    val position: Double = 0.0,
    val duration: Double? = null,
    val state: String = "",
    val mode: String? = null,
    @SerialName("quality_label") val qualityLabel: String? = null,
    val bitrate: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val subtitle: String? = null,
    val reason: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("end_reason") val endReason: String? = null,
)
