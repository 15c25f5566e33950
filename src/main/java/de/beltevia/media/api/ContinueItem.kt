package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Eintrag aus "Weiterschauen".
 */
@Serializable
data class ContinueItem(
    val id: String,
    @SerialName("video_id") val videoId: String? = null,
    val title: String = "",
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    @SerialName("position_seconds") val positionSeconds: Double = 0.0,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
)
