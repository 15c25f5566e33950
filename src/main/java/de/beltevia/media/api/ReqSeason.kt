/*
 * Season data for kotlinx serialization, mapping snake_case JSON keys and nesting an optional
 * ReqState.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only number and name are required; missing keys take their defaults.
 */
@Serializable
data class ReqSeason(
    val number: Int,
    val name: String,
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("air_date") val airDate: String? = null,
    val aired: Boolean = false,
    @SerialName("poster_url") val posterUrl: String? = null,
    val available: Boolean = false,
    val request: ReqState? = null,
)
