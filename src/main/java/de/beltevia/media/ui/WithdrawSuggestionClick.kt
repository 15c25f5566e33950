package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

class WithdrawSuggestionClick(
    private val suggestion: Suggestion,
    private val withdraw: MutableState<Suggestion?>,
) : () -> Unit {
    /** Marks the suggestion as the one to withdraw.*/
    override fun invoke() {
        // A non-null value marks a pending withdrawal, and WithdrawSuggestionRequest resets it to
        // null.
        withdraw.value = suggestion
    }
}
