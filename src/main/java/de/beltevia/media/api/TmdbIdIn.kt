/*
 * Serializable holder of one required integer, encoded under the name tmdb_id instead of tmdbId.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TmdbIdIn(@SerialName("tmdb_id") val tmdbId: Int)
