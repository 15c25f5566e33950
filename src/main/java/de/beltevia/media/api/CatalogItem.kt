package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Film oder eine Serie im Katalog; kind ist "movie" oder "series", addedAt ein ISO-Zeitpunkt.
 */
@Serializable
data class CatalogItem(
    val id: String,
    val title: String,
    val kind: String = "movie",
    @SerialName("poster_url") val posterUrl: String? = null,
    val year: Int? = null,
    val watched: Boolean = false,
    @SerialName("added_at") val addedAt: String = "",
    val reason: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    @SerialName("library_id") val libraryId: String? = null,
    @SerialName("season_count") val seasonCount: Int? = null,
    @SerialName("episode_count") val episodeCount: Int? = null,
    @SerialName("watched_episodes") val watchedEpisodes: Int? = null,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    val genres: List<String> = emptyList(),
)
