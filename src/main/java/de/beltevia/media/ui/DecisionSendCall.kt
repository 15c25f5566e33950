/*
 * Posts an admin decision for one wish: the action and the note from the shared state go as a JSON
 * Decision to that wish's decision path, and a non-success status is thrown as an ApiException
 * with the status code and the API's error text.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Decision
import de.beltevia.media.api.Wish
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

// Entscheidung senden – mit der Notiz, leer wird zu null.
internal class DecisionSendCall(
    private val app: AppState,
    private val w: Wish,
    private val action: String,
    private val noteDelegate: MutableState<String>,
) {

    suspend operator fun invoke() {
        val api = app.api
        // The note is trimmed first, so "  " is sent as null and " ok " as "ok".
        val decision = Decision(action, noteDelegate.value.trim().ifBlank { null })
        val response = api.send(HttpMethod.Post, "/api/admin/wishes/" + w.id + "/decision") {
            contentType(ContentType.Application.Json)
            setBody(decision)
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        response.body<JsonElement>()
    }
}
