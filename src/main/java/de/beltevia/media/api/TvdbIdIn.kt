/*
 * Serializable body with an optional tvdb_id; a missing key decodes to null.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvdbIdIn(
    @SerialName("tvdb_id") val tvdbId: Int? = null,
)
