package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein anfragbarer Titel (TMDB).
 */
@Serializable
data class ReqItem(
    @SerialName("media_type") val mediaType: String,
    @SerialName("tmdb_id") val tmdbId: Int,
    val title: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    val year: Int? = null,
    val department: String? = null,
    val overview: String? = null,
    val role: String? = null,
)
