/*
 * Holds one episode's timing data decoded from snake_case JSON keys, with every segment boundary
 * optional, so records that lack intro, credits, recap or preview timings still decode.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title must be present; when decoding, any other missing key takes its default, which
 * is null, or false for locked.
 */
@Serializable
data class SegEpisode(
    val id: String, val title: String,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("intro_start") val introStart: Double? = null,
    @SerialName("intro_end") val introEnd: Double? = null,
    @SerialName("credits_start") val creditsStart: Double? = null,
    @SerialName("recap_start") val recapStart: Double? = null,
    @SerialName("recap_end") val recapEnd: Double? = null,
    @SerialName("preview_start") val previewStart: Double? = null,
    @SerialName("preview_end") val previewEnd: Double? = null,
    val source: String? = null,
    val locked: Boolean = false,
    @SerialName("checked_at") val checkedAt: String? = null,
    val suspicious: String? = null,
)
