/*
 * Calls the API delete for one list item, then bumps the local and app-wide refresh counters.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ListVideo

/** Entfernt einen Titel aus der Liste. */
internal suspend fun deleteListItem(app: AppState, id: String, video: ListVideo, tick: MutableState<Int>) {
    // Errors are caught, so both counters still advance.
    runCatching { app.api.delete("/api/lists/$id/items/${video.id}") }
    tick.value++
    app.refreshTick++
}
