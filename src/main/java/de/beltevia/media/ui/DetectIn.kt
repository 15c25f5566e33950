/*
 * Serializable request body naming an optional series, season or library under snake_case JSON
 * keys, with force defaulting to true.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class DetectIn(
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("season_id") val seasonId: String? = null,
    @SerialName("library_id") val libraryId: String? = null,
    val force: Boolean = true,
)
