/*
 * Serializable library record whose snake_case JSON keys map onto camelCase properties.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and name; absent fields default to null, "movie" or empty lists.
 */
@Serializable
data class AdminLibrary(
    val id: String,
    val name: String,
    val path: String? = null,
    @SerialName("media_type")
    val mediaType: String = "movie",
    val genres: List<String> = emptyList(),
    @SerialName("include_ids")
    val includeIds: List<String> = emptyList(),
    @SerialName("exclude_ids")
    val excludeIds: List<String> = emptyList(),
)
