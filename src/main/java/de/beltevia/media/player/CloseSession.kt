/*
 * Ends playback in three independent steps: it saves the final position with a PUT when that
 * position is positive and stopped is false, deletes the video session when one exists, then posts
 * the playback end. Each step sits in runCatching, so its failure is swallowed and the later steps
 * still run; app.refreshTick is bumped last.
 */
package de.beltevia.media.player

import de.beltevia.media.api.ApiException
import de.beltevia.media.api.PlayEnd
import de.beltevia.media.api.PlayResponse
import de.beltevia.media.api.Progress
import de.beltevia.media.api.ProgressIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun PlayerController.closeSession(finalAbs: Double, playResponse: PlayResponse?) {
    // Finale Position sichern, solange wir noch nicht gestoppt haben.
    if (finalAbs > 0.0 && !stopped) {
        // runCatching also catches the ApiException thrown below, so a rejected save does not
        // block the session delete or the playback end.
        runCatching {
            val progress = ProgressIn(videoId, finalAbs, false)
            val response = api.send(HttpMethod.Put, "/api/progress") {
                contentType(ContentType.Application.Json)
                setBody(progress)
            }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            response.body<Progress>()
        }
    }
    // Video-Session beenden.
    val sessionId = playResponse?.sessionId
    // A null playResponse or a null sessionId skips the delete.
    if (sessionId != null) {
        runCatching { api.delete("/api/videos/sessions/$sessionId") }
    }
    // Playback beenden.
    runCatching {
        val end = PlayEnd(playId)
        val response = api.send(HttpMethod.Post, "/api/playback/end") {
            contentType(ContentType.Application.Json)
            setBody(end)
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
    }
    // This runs even when every request failed, because all failures are caught above.
    app.refreshTick++
}
