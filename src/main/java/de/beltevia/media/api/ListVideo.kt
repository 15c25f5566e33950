/*
 * Serializable model of one video entry.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required; any missing keys take the defaults below.
 */
@Serializable
data class ListVideo(
    val id: String,
    val title: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("media_type") val mediaType: String = "movie",
    val year: Int? = null
)
