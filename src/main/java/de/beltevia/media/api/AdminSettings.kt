/*
 * Admin settings that kotlinx.serialization maps to and from JSON, with snake_case keys given by
 * SerialName.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing on decode take the defaults: tmdb before omdb, a null scan interval, and Smtp().
 */
@Serializable
data class AdminSettings(
    @SerialName("movie_metadata_priority") val movieMetadataPriority: List<String> = listOf("tmdb", "omdb"),
    // Minuten zwischen Auto-Scans.
    @SerialName("scan_interval_minutes") val scanIntervalMinutes: Int? = null,
    val smtp: Smtp = Smtp(),
)
