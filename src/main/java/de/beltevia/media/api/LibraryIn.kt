/*
 * Serializable library input whose mediaType maps to the key media_type.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted path and genres take their defaults when decoded.
 */
@Serializable
data class LibraryIn(
    val name: String,
    val path: String? = null,
    @SerialName("media_type") val mediaType: String,
    val genres: List<String> = emptyList(),
)
