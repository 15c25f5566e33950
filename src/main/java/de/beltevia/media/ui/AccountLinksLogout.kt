package de.beltevia.media.ui

import de.beltevia.media.AppState

/**
 * Awaits the API logout; onLoggedOut runs only if it does not throw.
 */
private suspend fun accountLinksLogout(app: AppState, onLoggedOut: () -> Unit) {
    app.api.logout()
    onLoggedOut()
}
