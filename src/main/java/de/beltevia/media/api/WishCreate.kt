/*
 * Serializable payload for creating a wish; @SerialName maps properties to snake_case keys such as
 * media_type, tmdb_id and for_user_id.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaType and tmdbId are required; seasons, note and forUserId default to null and
 * futureSeasons to false.
 */
@Serializable
data class WishCreate(
    @SerialName("media_type") val mediaType: String,
    @SerialName("tmdb_id") val tmdbId: Int,
    val seasons: List<Int>? = null,
    @SerialName("future_seasons") val futureSeasons: Boolean = false,
    val note: String? = null,
    @SerialName("for_user_id") val forUserId: String? = null,
)
