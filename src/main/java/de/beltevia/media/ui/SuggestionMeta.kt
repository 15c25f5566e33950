/*
 * Serializable lists of area and status options; displayName uses the key display_name and
 * defaults to null when absent.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SuggestionMeta(
    val areas: List<SuggestionOption>,
    val statuses: List<SuggestionOption>,
    @SerialName("display_name") val displayName: String? = null,
)
