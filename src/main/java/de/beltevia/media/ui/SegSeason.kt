/*
 * Serializable season with an id, a number, an optional name, unlocked by default, and an episode
 * list that starts empty.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class SegSeason(
    val id: String,
    val number: Int,
    val name: String? = null,
    val locked: Boolean = false,
    val episodes: List<SegEpisode> = emptyList(),
)
