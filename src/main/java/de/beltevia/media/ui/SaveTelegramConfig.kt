/*
 * Saves the Telegram notification settings: the two on/off flags and texts are packed into a
 * TelegramConfig and sent as JSON by PUT to the wishes endpoint. The outcome is then written to
 * info as a user-facing message.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.TelegramConfig
import de.beltevia.media.api.TelegramEvent
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

internal suspend fun saveTelegramConfig(
    app: AppState,
    newOn: MutableState<Boolean>, newT: MutableState<String>,
    avOn: MutableState<Boolean>, avT: MutableState<String>,
    info: MutableState<String?>,
) {
    // info becomes either the success text or the ApiException message; any other exception leaves
    // info unchanged and propagates to the caller.
    info.value = try {
        val api = app.api
        val response = api.send(HttpMethod.Put, "/api/admin/wishes/telegram") {
            contentType(ContentType.Application.Json)
            setBody(
                TelegramConfig(TelegramEvent(newOn.value, newT.value), TelegramEvent(avOn.value, avT.value))
            )
        }
        // Non-2xx responses carry the server's error text
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The decoded body is not used, and "Gespeichert." is only reached if this call returns.
        response.body<JsonElement>()
        "Gespeichert."
    } catch (e: ApiException) {
        e.message
    }
}
