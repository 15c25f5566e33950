/*
 * Models one episode tied to a person, with snake_case serialized keys mapped onto Kotlin property
 * names.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If still_url or role is absent, it decodes as null; every other key must be present.
 */
@Serializable
data class PersonEpisode(
    val id: String,
    @SerialName("series_id") val seriesId: String,
    @SerialName("series_title") val seriesTitle: String,
    @SerialName("season_number") val seasonNumber: Int,
    @SerialName("episode_number") val episodeNumber: Int,
    val title: String,
    @SerialName("still_url") val stillUrl: String? = null,
    val role: String? = null,
)
