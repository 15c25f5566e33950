/*
 * Serializable series record whose snake_case JSON keys map to camelCase properties; only id and
 * title must be present when decoding.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, such as status active and zero episode and season
 * counts.
 */
@Serializable
data class SeriesAdmin(
    val id: String,
    val title: String,
    val year: Int? = null,
    @SerialName("folder_path") val folderPath: String = "",
    @SerialName("library_name") val libraryName: String? = null,
    @SerialName("tvdb_id") val tvdbId: Int? = null,
    val status: String = "active",
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("season_count") val seasonCount: Int = 0,
)
