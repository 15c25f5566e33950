package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LibraryIn

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonElement

/**
 * Speichert eine Bibliothek: ohne [id] legt HTTP POST eine neue an, mit
 * [id] aktualisiert HTTP PATCH eine existierende.
 */
internal suspend fun saveLibrary(
    id: String?,
    app: AppState,
    library: LibraryIn,
    tick: MutableState<Int>,
    info: MutableState<String?>,
) {
    try {
        val response = when (id) {
            null -> app.api.send(HttpMethod.Post, "/api/admin/libraries") {
                contentType(ContentType.Application.Json)
                setBody(library)
            }

            else -> app.api.send(HttpMethod.Patch, "/api/admin/libraries/$id") {
                contentType(ContentType.Application.Json)
                setBody(library)
            }
        }
        // A failed status becomes an ApiException, so the catch below puts its text into info and
        // the state changes that follow are skipped.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
        // Antwort als JSON lesen; der Inhalt selbst wird nicht weiter verwendet.
        response.call.body<JsonElement>()
        // Reached only after a successful response whose body parsed as JSON; the cached library
        // list is then cleared.
        tick.value++
        app.libraries = emptyList()
        app.refreshTick++
    } catch (e: ApiException) {
        info.value = e.message
    }
}
