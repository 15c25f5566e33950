package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eine gefundene Folge.
 */
@Serializable
data class SearchEpisode(
    val id: String,
    val title: String,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    val watched: Boolean = false,
)
