package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kurzform einer Staffel in der Serie; number 0 = Specials.
 */
@Serializable
data class SeasonBrief(
    val id: String,
    val number: Int,
    val name: String? = null,
    val year: Int? = null,
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("watched_count") val watchedCount: Int = 0,
    @SerialName("poster_url") val posterUrl: String? = null,
)
