package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Limit-Konfiguration für Wishes. */
@Serializable
data class WishLimits(
    val movie: Int = 5,
    val series: Int = 2,
    val days: Int = 7,
)
