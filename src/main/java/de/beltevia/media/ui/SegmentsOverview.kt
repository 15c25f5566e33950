package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eine Serie in der Segment-Übersicht mit ihren Episodenzahlen:
 * Gesamt, Mit Intro, Mit Credits, Geprüft, Verdächtig.
 */
@Serializable
data class SegmentsOverview(
    val id: String,
    val title: String,
    val locked: Boolean = false,
    val library: String = "",
    val episodes: Int = 0,
    @SerialName("with_intro") val withIntro: Int = 0,
    @SerialName("with_credits") val withCredits: Int = 0,
    val checked: Int = 0,
    val suspicious: Int = 0,
)
