/*
 * Deletes a continue-watching entry, swallowing any failure, then always increments
 * app.refreshTick.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ContinueItem

internal suspend fun deleteContinueItem(app: AppState, item: ContinueItem) {
    runCatching { app.api.delete("/api/continue-watching/${item.id}") }
    app.refreshTick++
}
