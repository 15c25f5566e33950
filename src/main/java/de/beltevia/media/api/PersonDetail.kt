/*
 * Describes one person's details decoded from JSON with kotlinx.serialization, mapping two
 * snake_case keys to properties.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except tmdbId and name has a default, so JSON that lacks those keys still
 * decodes, yielding null or an empty collection.
 */
@Serializable
data class PersonDetail(
    @SerialName("tmdb_id") val tmdbId: Int,
    val name: String,
    @SerialName("photo_url") val photoUrl: String? = null,
    val department: String? = null,
    val birthday: String? = null,
    val deathday: String? = null,
    val age: Int? = null,
    val biography: String? = null,
    val items: List<CatalogItem> = emptyList(),
    val roles: Map<String, String> = emptyMap(),
    val episodes: List<PersonEpisode> = emptyList(),
    val requestable: List<ReqItem> = emptyList(),
)
