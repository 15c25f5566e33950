/*
 * Holds one episode's summary as decoded by kotlinx.serialization, with snake_case JSON keys
 * mapped to properties and absent optional fields defaulting to null, unwatched and a zero
 * position.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id and title fields have no default, so decoding fails when either key is missing;
 * unannotated properties use their own names as keys.
 */
@Serializable
data class EpisodeBrief(
    val id: String,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    val title: String,
    val description: String? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    val aired: String? = null,
    val watched: Boolean = false,
    @SerialName("position_seconds") val positionSeconds: Double = 0.0,
)
