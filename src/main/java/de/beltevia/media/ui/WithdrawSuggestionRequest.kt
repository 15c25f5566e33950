/*
 * Deletes a suggestion through the API, then clears the withdraw state and bumps a tick.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState

class WithdrawSuggestionRequest(
    private val app: AppState,
    private val suggestion: Suggestion,
    private val withdraw: MutableState<Suggestion?>,
    private val tick: MutableState<Int>,
) {
    /** Withdraws (deletes) a suggestion.*/
    suspend fun execute() {
        // Errors are swallowed, so the reset below runs even if deletion fails.
        runCatching { app.api.delete("/api/suggestions/${suggestion.id}") }
        withdraw.value = null
        tick.value = tick.value + 1
    }
}
