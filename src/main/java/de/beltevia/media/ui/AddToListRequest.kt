/*
 * Creates a new user list from the trimmed name the user typed, then adds the video to it; adding
 * to an existing list uses addToListAdd directly. addToListRequest posts the name, reads the
 * created list from the response and passes its id and name to addToListAdd. addToListAdd posts
 * the item in a new coroutine of the given scope. Both put an ApiException message into the shared
 * error state, and only a successful add calls onClose.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ListItemIn
import de.beltevia.media.api.NameIn
import de.beltevia.media.api.UserList

import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.KType
import kotlin.reflect.typeOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun addToListRequest(
    app: AppState,
    newName: MutableState<String>,
    scope: CoroutineScope,
    videoId: String,
    onClose: (String?) -> Unit,
    error: MutableState<String?>,
) {
    try {
        val api = app.api
        val response =
            api.send(HttpMethod.Post, "/api/lists", NameInPostBody(NameIn(newName.value.trim())))
        // A non-2xx status becomes an ApiException, so the catch below shows the server's error
        // text in the dialog.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // If the full KType can't be built, it falls back to null and TypeInfo carries only the
        // class.
        val type: KType? = try { typeOf<UserList>() } catch (e: Throwable) { null }
        val createdList = response.call.bodyNullable(TypeInfo(UserList::class, type)) as UserList
        // The item request runs in its own coroutine, so this function returns before the item has
        // been added.
        addToListAdd(scope, app, videoId, onClose, error, createdList.id, createdList.name)
    } catch (e: ApiException) {
        error.value = e.message
    }
}

/**
 * Fügt den Titel der gewählten Liste hinzu und schließt den Dialog mit der Meldung; ein Fehler
 * bleibt im Dialog stehen.
 */
internal fun addToListAdd(
    scope: CoroutineScope,
    app: AppState,
    videoId: String,
    onClose: (String?) -> Unit,
    error: MutableState<String?>,
    listId: String,
    listName: String,
) {
    scope.launch {
        try {
            val api = app.api
            val response = api.send(HttpMethod.Post, "/api/lists/$listId/items", ListItemPostBlock(ListItemIn(videoId)))
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // For a list named "Musik", the dialog closes with "Zu „Musik“ hinzugefügt."; on
            // failure onClose isn't called, so the dialog stays open with the error.
            onClose("Zu „$listName“ hinzugefügt.")
        } catch (e: ApiException) {
            error.value = e.message
        }
    }
}
