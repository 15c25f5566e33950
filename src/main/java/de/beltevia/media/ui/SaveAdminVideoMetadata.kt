/*
 * Saves edited video metadata from Compose state through an admin PATCH and puts a status message
 * in info. The trimmed fields form a JSON object, and a non-success reply becomes an ApiException.
 * A successful save bumps both the local tick and the app's refreshTick.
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveAdminVideoMetadata(
    app: AppState,
    id: String,
    title: MutableState<String>,
    original: MutableState<String>,
    sort: MutableState<String>,
    desc: MutableState<String>,
    year: MutableState<String>,
    locked: MutableState<Boolean>,
    active: MutableState<Boolean>,
    tick: MutableState<Int>,
    info: MutableState<String?>
) {
    info.value = try {
        val body = buildJsonObject {
            put("title", title.value.trim())
            // Blank optional fields go out as JSON null, while title is always sent, even when
            // blank.
            put("original_title", original.value.trim().takeIf { it.isNotBlank() })
            put("sort_title", sort.value.trim().takeIf { it.isNotBlank() })
            put("description", desc.value.trim().takeIf { it.isNotBlank() })
            // Empty or non-numeric year text becomes null, so "20x5" yields null.
            put("year", year.value.toIntOrNull())
            put("metadata_locked", locked.value)
            put("status", if (active.value) "active" else "pending")
        }
        val response = app.api.send(HttpMethod.Patch, "/api/admin/videos/$id") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
        // The reply is read before the increments, so a parse failure leaves both counters
        // unchanged.
        response.body<JsonElement>()
        tick.value++
        app.refreshTick++
        "Gespeichert."
    } catch (error: ApiException) {
        // Only ApiException is caught and its message becomes info, so other errors propagate to
        // the caller.
        error.message
    }
}
