/*
 * Posts the event and template as JSON to the Telegram test endpoint through the app's API client
 * and turns the result into a message stored in info. A server-reported poster flag picks the
 * success text, while ApiException messages replace it.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Schickt eine Telegram-Testnachricht; Ergebnis bzw. Fehlermeldung landet in [info]. */
internal suspend fun sendTelegramTest(
    app: AppState,
    event: String,
    template: String,
    info: androidx.compose.runtime.MutableState<String?>
) {
    // Only ApiException is caught; any other exception propagates and leaves info unchanged,
    // because the assignment never happens.
    info.value = try {
        val api = app.api
        val response = api.send(HttpMethod.Post, "/api/admin/wishes/telegram/test") {
            contentType(ContentType.Application.Json)
            setBody(TelegramTestIn(event, template))
        }
        // Nicht-2xx-Antworten werden mit dem Fehlertext des Servers als ApiException gemeldet.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        val out: TelegramTestOut = response.body()
        // with_poster chooses between the two confirmation texts.
        if (out.with_poster) "Testnachricht mit Poster gesendet." else "Testnachricht gesendet (ohne Poster)."
    } catch (e: ApiException) {
        e.message
    }
}
