/*
 * Sends a season's edited name, description and year to the server as a JSON PATCH, then reports
 * the outcome to onDone as a text message. Call run from a coroutine. It reads the three states'
 * values at the moment it builds the body.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.SeasonEdit
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class SeasonSave(
    private val app: AppState,
    private val edit: SeasonEdit,
    private val onDone: (String) -> Unit,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val desc: androidx.compose.runtime.MutableState<String>,
    private val year: androidx.compose.runtime.MutableState<String>,
) {
    suspend fun run() {
        try {
            val body = buildJsonObject {
                // The text is trimmed, and a blank result is sent as JSON null. For example, "  "
                // becomes null rather than an empty string.
                put("name", name.value.trim().ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull)
                put("description", desc.value.trim().ifBlank { null }?.let { JsonPrimitive(it) } ?: JsonNull)
                // The year is not trimmed, so "2021" becomes 2021, while " 2021" or "abc" becomes
                // null.
                put("year", year.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            val api = app.api
            val response = api.send(HttpMethod.Patch, "/api/admin/seasons/${edit.id}") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // A non-2xx status is turned into an ApiException carrying the server's error text, so
            // it reaches the same catch below.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The body is read and discarded. A decode failure here is not an ApiException, so it
            // propagates out of run.
            response.body<JsonElement>()
            onDone("Staffel gespeichert.")
        } catch (e: ApiException) {
            onDone(e.message ?: "Fehler")
        }
    }
}
