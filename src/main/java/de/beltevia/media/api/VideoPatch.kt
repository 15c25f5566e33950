/*
 * Describes a serializable set of optional video fields; each defaults to null, so keys missing
 * from the JSON decode as null.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties read and write snake_case JSON keys through SerialName.
 */
@Serializable
data class VideoPatch(
    val title: String? = null,
    @SerialName("original_title") val originalTitle: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    val description: String? = null,
    val year: Int? = null,
    @SerialName("metadata_locked") val metadataLocked: Boolean? = null,
    val status: String? = null,
)
