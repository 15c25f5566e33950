/*
 * Resets a video's stored progress with PUT and then opens the player for it. Every failure except
 * cancellation is ignored, so the player opens whether or not the reset worked.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Progress
import de.beltevia.media.api.ProgressIn
import de.beltevia.media.api.Video
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException

/** Setzt den Fortschritt des Videos auf dem Server auf 0 zurück (best-effort)
  * und öffnet danach den Player. */
internal class VideoProgressSender(
    private val app: AppState,
    private val v: Video,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val api = app.api
            // The body carries this video's id with 0.0 as its progress value.
            val body = ProgressIn(v.id, 0.0, false)
            val response = api.send(HttpMethod.Put, "/api/progress") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
            // The decoded Progress is discarded, and a decoding error lands in the Throwable
            // catch.
            response.body<Progress>()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the Throwable catch cannot swallow it, which means a
            // cancelled coroutine never reaches navigation.
            throw e
        } catch (e: Throwable) {
            // best-effort
        }
        // This runs after both success and ignored failure.
        app.nav.push(Screen.Player(v.id))
    }
}
