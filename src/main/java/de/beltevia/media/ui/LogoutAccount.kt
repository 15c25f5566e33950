package de.beltevia.media.ui

import de.beltevia.media.AppState

/** Meldet den Account ab und ruft danach onLoggedOut auf. */
internal suspend fun logoutAccount(app: AppState, onLoggedOut: () -> Unit) {
    app.api.logout()
    // Skipped if logout throws.
    onLoggedOut()
}
