/*
 * Posts an admin command for one play session's activity, then increments a shared counter state
 * that observers can watch.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.CommandIn
import de.beltevia.media.api.PlaySession
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Sendet einen Admin-Befehl und erhöht danach [tick], auch wenn das Senden fehlschlägt. */
internal class AdminCommandSender(
    private val app: AppState,
    private val session: PlaySession,
    private val action: String,
    private val msg: MutableState<String>,
    private val tick: MutableState<Int>,
) {
    suspend fun send() {
        // Any failure, including the ApiException below, is caught here, so tick advances after
        // every attempt.
        runCatching {
            val api = app.api
            val path = "/api/admin/activity/${session.playId}/command"
            // Blank messages are sent as null: "  " becomes null, while " hi " becomes "hi".
            val body = CommandIn(action, msg.value.trim().ifBlank { null })
            val response = api.send(HttpMethod.Post, path) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // A non-2xx response becomes an ApiException carrying the status code and error text.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
        }
        tick.value = tick.value + 1
    }
}
