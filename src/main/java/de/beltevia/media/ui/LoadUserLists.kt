package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.UserList

// Bei einem Fehler wird eine leere Liste gesetzt.
suspend fun loadUserLists(app: AppState, lists: MutableState<List<UserList>?>) {
    // runCatching also catches cancellation, so a cancelled load still sets an empty list.
    lists.value = runCatching { app.api.get<List<UserList>>("/api/lists") }.getOrDefault(emptyList())
}
