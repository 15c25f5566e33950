/*
 * Sends the edited status, reply and notify flag of a suggestion as a JSON PATCH to its admin
 * endpoint, then passes the Suggestion from the response body to onSaved. A non-success status
 * becomes an ApiException whose message is put into the error state; other exceptions are not
 * caught here.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun adminSuggestionSave(
    app: AppState,
    s: Suggestion,
    status: MutableState<String>,
    reply: MutableState<String>,
    notify: MutableState<Boolean>,
    error: MutableState<String?>,
    onSaved: (Suggestion) -> Unit,
) {
    // Clears any earlier error, so a successful retry shows none.
    error.value = null
    try {
        val api = app.api
        val path = "/api/admin/suggestions/${s.id}"
        val body = AdminSuggestionBody(status.value, reply.value, notify.value)
        val response = api.send(HttpMethod.Patch, path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        onSaved(response.body<Suggestion>())
    } catch (e: ApiException) { error.value = e.message }
}
