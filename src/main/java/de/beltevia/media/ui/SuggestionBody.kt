/*
 * Serializable record carrying a suggestion's area, title and description as plain strings.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionBody(
    val area: String,
    val title: String,
    val description: String,
)
