/*
 * Serializable record of intro and credits timestamps, written under snake_case keys.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each timestamp may be null; an omitted locked decodes as true.
 */
@Serializable data class SegmentsUpdate(
    @SerialName("intro_start") val introStart: Double?,
    @SerialName("intro_end")   val introEnd: Double?,
    @SerialName("credits_start") val creditsStart: Double?,
    val locked: Boolean = true
)
