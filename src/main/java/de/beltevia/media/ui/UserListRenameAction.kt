/*
 * Renames a list by sending a PATCH with the new name as a JSON body, then increments the caller's
 * tick state and the shared app.refreshTick.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.NameIn

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonElement

/** Benennt die Liste um. */
internal class UserListRenameAction(
    private val app: AppState,
    private val id: String,
    private val name: String,
    private val tick: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // Any failure, including a non-success status, is swallowed, so the counters below still
        // advance.
        runCatching {
            val api = app.api
            val response = api.send(HttpMethod.Patch, "/api/lists/$id") {
                contentType(ContentType.Application.Json)
                setBody(NameIn(name))
            }
            // Non-2xx responses become an ApiException carrying the status code and the API's
            // error text.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            response.body<JsonElement>()
        }
        // Runs whether or not the rename succeeded; for example, a tick of 3 becomes 4.
        tick.value = tick.value + 1
        app.refreshTick++
    }
}
