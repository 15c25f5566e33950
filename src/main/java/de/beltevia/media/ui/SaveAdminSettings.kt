/*
 * Builds an AdminSettings body from the admin form fields, sends it as JSON, and writes a status
 * text into info: a fixed success message or the ApiException message.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.AdminSettings
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Smtp
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** PUT /api/admin/settings (Priorität, Intervall, SMTP). Leeres oder maskiertes Passwort wird als null gesendet. */
internal suspend fun saveAdminSettings(
    app: AppState,
    priority: MutableState<String>,
    interval: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    pw: MutableState<String>,
    tls: MutableState<Boolean>,
    info: MutableState<String?>,
) {
    val api = app.api
    // Only ApiException is caught; any other exception from the request propagates and leaves info
    // unchanged.
    info.value = try {
        // A priority of "a, ,b" becomes ["a","b"]; a non-numeric interval or port becomes null, as
        // does a blank host or user.
        val body = AdminSettings(
            movieMetadataPriority = priority.value.split(",").map { it.trim() }.filter { it.isNotEmpty() },
            scanIntervalMinutes = interval.value.toIntOrNull(),
            smtp = Smtp(
                host = host.value.ifBlank { null },
                port = port.value.toIntOrNull(),
                user = user.value.ifBlank { null },
                password = pw.value.takeIf { it.isNotBlank() && it != "********" },
                starttls = tls.value,
            ),
        )
        val resp = api.send(HttpMethod.Put, "/api/admin/settings") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // A non-2xx status becomes an ApiException, so the catch below shows the server's error
        // text.
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, api.errorText(resp))
        // The response body is read but its value is discarded.
        resp.body<JsonElement>()
        "Gespeichert."
    } catch (e: ApiException) { e.message }
}
