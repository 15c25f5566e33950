/*
 * Posts the same cancel request with clearQueue true, then increments the shared Compose counter.
 * The flow is send, status check, body read, and counter bump, and every failure before the bump
 * is caught so the increment still happens.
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

class ForceCancelJobAction(
    private val app: AppState,
    private val lane: String,
    private val tick: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // Errors are swallowed; the tick is bumped either way so the job list reloads.
        runCatching {
            val api = app.api
            // Only the clearQueue flag differs from CancelJobAction.
            val body = CancelIn(clearQueue = true)
            // This is the same endpoint as the plain cancel, so the server tells the two apart
            // only by the body flag.
            val response = api.send(HttpMethod.Post, "/api/admin/jobs/$lane/cancel") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            if (!response.status.isSuccess()) {
                // The status code plus api.errorText become an ApiException, which only ends the
                // runCatching block.
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The parsed JsonElement is unused, and a decode failure is swallowed too.
            response.body<JsonElement>()
        }
        // Each call raises the counter by exactly one.
        tick.value++
    }
}
