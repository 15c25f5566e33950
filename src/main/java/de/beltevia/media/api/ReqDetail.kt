/*
 * Holds one title's detail record as decoded from JSON, gathering descriptive metadata with nested
 * library, request, cast, provider, related-item, wish and season data, each of them another
 * serializable type.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaType, tmdbId and title lack defaults, so a payload missing any of these fails to
 * decode, while absent optional keys become null, an empty list or false; SerialName maps the
 * snake_case keys onto these properties.
 */
@Serializable
data class ReqDetail(
    @SerialName("media_type")
    val mediaType: String,
    @SerialName("tmdb_id")
    val tmdbId: Int,
    val title: String,
    @SerialName("original_title") val originalTitle: String? = null,
    val year: Int? = null,
    val overview: String? = null,
    @SerialName("poster_url")
    val posterUrl: String? = null,
    @SerialName("backdrop_url")
    val backdropUrl: String? = null,
    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val library: ReqLibrary? = null,
    val request: ReqState? = null,
    val tagline: String? = null,
    val certification: String? = null,
    val cast: List<CastMember> = emptyList(),
    @SerialName("watch_providers")
    val watchProviders: List<ReqProvider> = emptyList(),
    val related: List<ReqItem> = emptyList(),
    @SerialName("my_requests")
    val myRequests: List<Wish> = emptyList(),
    val runtime: Int? = null,
    val director: String? = null,
    @SerialName("in_production") val inProduction: Boolean = false,
    @SerialName("trailer_url") val trailerUrl: String? = null,
    val networks: List<String> = emptyList(),
    @SerialName("episode_runtime") val episodeRuntime: Int? = null,
    val seasons: List<ReqSeason> = emptyList(),
    @SerialName("future_request_id") val futureRequestId: String? = null,
)
