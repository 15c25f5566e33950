/*
 * Sends a cancel request for one job lane with clearQueue false, then increments a shared Compose
 * counter. The request goes through app.api.send with a JSON CancelIn body, and a non-success
 * status is turned into an ApiException that runCatching absorbs.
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

class CancelJobAction(
    private val app: AppState,
    private val lane: String,
    private val tick: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // Errors are swallowed; the tick is bumped either way so the job list reloads.
        runCatching {
            val api = app.api
            // Only the clearQueue flag differs from ForceCancelJobAction.
            val body = CancelIn(clearQueue = false)
            // The lane is placed into the path unchanged, so lane "thumbs" posts to
            // /api/admin/jobs/thumbs/cancel.
            val response = api.send(HttpMethod.Post, "/api/admin/jobs/$lane/cancel") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            if (!response.status.isSuccess()) {
                // Carries the numeric status and the server's error text, but callers never
                // receive it.
                throw ApiException(response.status.value, api.errorText(response))
            }
            // Decoding the body as JsonElement discards the value, yet a malformed body still
            // fails inside runCatching.
            response.body<JsonElement>()
        }
        // Runs once the request has finished or failed.
        tick.value++
    }
}
