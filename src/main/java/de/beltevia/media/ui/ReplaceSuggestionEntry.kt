/*
 * Stores a suggestion in a state map under its id.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

class ReplaceSuggestionEntry(
    private val replaced: MutableState<Map<String, Suggestion>>,
) : (Suggestion) -> Unit {
    override fun invoke(suggestion: Suggestion) {
        // A duplicate id overwrites the older entry.
        replaced.value = replaced.value + (suggestion.id to suggestion)
    }
}
