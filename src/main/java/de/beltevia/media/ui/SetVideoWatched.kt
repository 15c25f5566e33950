/*
 * Toggles a video's watched flag on the server and flips the local state only after the PUT
 * succeeds and its body decodes.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Progress
import de.beltevia.media.api.Video
import de.beltevia.media.api.WatchedIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun setVideoWatched(app: AppState, video: Video, watched: MutableState<Boolean>) {
    try {
        val api = app.api
        val response = api.send(HttpMethod.Put, "/api/progress/${video.id}/watched") {
            contentType(ContentType.Application.Json)
            // Sends the negation of the current flag, so a value of false asks to mark the video
            // watched.
            setBody(WatchedIn(!watched.value))
        }
        if (!response.status.isSuccess()) {
            // A non-2xx status becomes an ApiException, which the catch below swallows.
            throw ApiException(response.status.value, api.errorText(response))
        }
        // A decoding failure here propagates before the local flag changes.
        response.body<Progress>()
        watched.value = !watched.value
        // Incremented only after a successful toggle.
        app.refreshTick++
    } catch (e: ApiException) { /* a failed request leaves the watched state unchanged */ }
}
