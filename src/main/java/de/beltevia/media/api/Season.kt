/*
 * Serializable model of one season of a series, with snake_case keys mapped to properties.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but series has no default, so input without it
 * fails to decode.
 */
@Serializable
data class Season(
    val id: String,
    val number: Int,
    val name: String? = null,
    val description: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    val year: Int? = null,
    val series: SeriesBrief,
    val episodes: List<EpisodeBrief> = emptyList(),
    @SerialName("prev_season") val prevSeason: Int? = null,
    @SerialName("next_season") val nextSeason: Int? = null,
)
