package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Favorit: Film, Folge oder Serie (mediaType).
 */
@Serializable
data class FavoriteVideo(
    @SerialName("video_id") val videoId: String,
    val title: String,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("poster_url") val posterUrl: String? = null,
    val year: Int? = null,
    @SerialName("season_count") val seasonCount: Int? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("episode_count") val episodeCount: Int? = null,
    @SerialName("watched_episodes") val watchedEpisodes: Int? = null,
    val watched: Boolean = false,
)
