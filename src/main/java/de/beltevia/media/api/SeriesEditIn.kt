package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body für PUT /api/admin/series/{id}/metadata.
 */
@Serializable
data class SeriesEditIn(
    val title: String,
    @SerialName("original_title") val originalTitle: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    val description: String? = null,
    @SerialName("production_year") val productionYear: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("genre_ids") val genreIds: List<String> = emptyList(),
    val cast: List<CastMember> = emptyList(),
    @SerialName("metadata_locked") val metadataLocked: Boolean = false,
)
