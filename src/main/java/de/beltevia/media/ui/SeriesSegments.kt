/*
 * Serializable segment data for one series, keyed by series_id.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted locked and seasons decode as false and an empty list.
 */
@Serializable data class SeriesSegments(
    @SerialName("series_id") val seriesId: String,
    val locked: Boolean = false,
    val seasons: List<SegSeason> = emptyList()
)
