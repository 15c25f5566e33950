/*
 * Posts the menu target's id as a new item to the given user list and turns the outcome into a
 * short message in note. Any exception counts as failure. After 900 ms, onDismiss is called.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ListItemIn
import de.beltevia.media.api.UserList
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay

/** Fügt den Titel der Liste hinzu, zeigt das Ergebnis kurz und schließt dann das Menü. */
internal suspend fun addItemToList(
    app: AppState,
    list: UserList,
    target: MenuTarget,
    onDismiss: () -> Unit,
    note: MutableState<String?>,
) {
    val result = try {
        val api = app.api
        val resp = api.send(
            HttpMethod.Post, "/api/lists/${list.id}/items", ListItemInPostBody(ListItemIn(target.id)),
        )
        // A non-success status is thrown as ApiException, so the catch below gives it the same
        // failure message as a network error.
        if (resp.status.isSuccess()) "Zu „${list.name}“ hinzugefügt."
        else throw ApiException(resp.status.value, api.errorText(resp))
    } catch (e: Exception) {
        "Hinzufügen hat nicht geklappt."
    }
    note.value = result
    // The pause keeps the message visible before the menu closes.
    delay(900)
    onDismiss()
}
