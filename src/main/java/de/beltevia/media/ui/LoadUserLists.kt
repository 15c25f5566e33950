package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.UserList
import kotlinx.coroutines.CancellationException

// Bei einem Fehler wird eine leere Liste gesetzt.
suspend fun loadUserLists(app: AppState, lists: MutableState<List<UserList>?>) {
    // A cancelled load is passed on and sets nothing.
    lists.value = runCatching { app.api.get<List<UserList>>("/api/lists") }
        .getOrElse { if (it is CancellationException) throw it; emptyList() }
}
