/*
 * Wraps one integer person id, serialized under the JSON key tmdb_id.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersonRef(@SerialName("tmdb_id") val tmdbId: Int)
