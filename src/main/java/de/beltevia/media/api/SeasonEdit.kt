package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eine Staffel im Serien-Editor.
 */
@Serializable
data class SeasonEdit(
    val id: String,
    val number: Int = 0,
    val name: String? = null,
    val description: String? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
)
