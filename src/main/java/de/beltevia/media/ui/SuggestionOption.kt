/*
 * Serializable id-and-label pair, used as the element type of SuggestionMeta's areas and statuses.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionOption(
    val id: String,
    val label: String,
)
