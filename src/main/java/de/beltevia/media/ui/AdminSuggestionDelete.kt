package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState

internal suspend fun adminSuggestionDelete(
    app: AppState,
    s: Suggestion,
    del: MutableState<Boolean>,
    onDeleted: () -> Unit,
) {
    // Failures are ignored; the caller is notified either way.
    runCatching { app.api.delete("/api/admin/suggestions/${s.id}") }
    // Reset even when the delete failed, so the confirmation always closes.
    del.value = false
    onDeleted()
}
