/*
 * Deletes the list through the API, bumps app.refreshTick and then navigates back.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState

/** Löscht die Liste und navigiert zurück. */
internal class UserListDeleteAction(
    private val app: AppState,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Failures are swallowed, so the refresh and the back navigation still run.
        runCatching { app.api.delete("/api/lists/$id") }
        app.refreshTick++
        app.nav.back()
    }
}
