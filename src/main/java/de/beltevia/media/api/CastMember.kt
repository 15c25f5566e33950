/*
 * Describes one cast member for kotlinx.serialization; every field defaults to null, so missing
 * keys decode without error.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CastMember(
    val name: String? = null,
    val character: String? = null,
    val image: String? = null,
    @SerialName("tmdb_person_id") val tmdbPersonId: Int? = null,
    @SerialName("tvdb_person_id") val tvdbPersonId: Int? = null
)
