package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Video in der Metadaten-Verwaltung.
 */
@Serializable
data class AdminVideo(
    val id: String,
    val title: String,
    @SerialName("original_title") val originalTitle: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    val description: String? = null,
    val year: Int? = null,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    @SerialName("file_path") val filePath: String = "",
    @SerialName("library_name") val libraryName: String? = null,
    @SerialName("tmdb_id") val tmdbId: Int? = null,
    @SerialName("metadata_locked") val metadataLocked: Boolean = false,
    val status: String = "active",
)
