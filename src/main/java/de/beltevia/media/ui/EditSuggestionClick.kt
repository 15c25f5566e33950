package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

/**
 * This click handler is bound to one suggestion, and invoking it only sets editing.
 */
class EditSuggestionClick(
    private val suggestion: Suggestion,
    private val editing: MutableState<Suggestion?>,
) : () -> Unit {
    /** Marks the suggestion as the one being edited.*/
    override fun invoke() {
        editing.value = suggestion
    }
}
