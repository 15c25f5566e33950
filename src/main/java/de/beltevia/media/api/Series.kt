/*
 * Holds one series as decoded from JSON with kotlinx.serialization, where @SerialName maps
 * snake_case keys to the properties.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title must be present when decoding; a missing cast stays null, while missing lists
 * become empty, episodeCount zero and isFavorite false.
 */
@Serializable
data class Series(
    val id: String,
    val title: String,
    @SerialName("original_title") val originalTitle: String? = null,
    val description: String? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    val cast: List<CastMember>? = null,
    val genres: List<String> = emptyList(),
    val studios: List<String> = emptyList(),
    val seasons: List<SeasonBrief> = emptyList(),
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("next_episode") val nextEpisode: EpisodeBrief? = null,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
)
