/*
 * Deletes a library through the admin API and, only when the call does not throw, increments tick
 * and empties the cached library list.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.AdminLibrary
import de.beltevia.media.api.ApiException

internal suspend fun deleteLibrary(
    app: AppState,
    library: AdminLibrary,
    tick: MutableState<Int>,
    info: MutableState<String?>,
) {
    try {
        app.api.delete("/api/admin/libraries/${library.id}")
        tick.value++
        app.libraries = emptyList()
    } catch (e: ApiException) {
        // Only ApiException is caught and its message goes to info; any other exception propagates
        // to the caller.
        info.value = e.message
    }
}
