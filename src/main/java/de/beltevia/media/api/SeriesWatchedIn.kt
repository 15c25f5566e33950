package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Ganze Serie oder eine Staffel (season) als gesehen / ungesehen markieren.
 */
@Serializable
data class SeriesWatchedIn(
    val watched: Boolean,
    val season: Int? = null,
)
