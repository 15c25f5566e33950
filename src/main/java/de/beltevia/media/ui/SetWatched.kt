package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Progress
import de.beltevia.media.api.SeriesWatchedIn
import de.beltevia.media.api.WatchedIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement
import kotlinx.coroutines.CancellationException

// Toggles the watched state of a video, or of a whole series/season, then bumps the live tick so views refresh.
suspend fun setWatched(app: AppState, isVideo: Boolean, target: MenuTarget, w: Boolean) {
    // Any failure but cancellation, including the ApiException thrown below, is captured and
    // dropped, so the caller never sees an error.
    runCatching {
        if (isVideo) {
            val api = app.api
            val path = "/api/progress/${target.id}/watched"
            // The request sends the opposite of w, so w is the state being toggled away from.
            val body = WatchedIn(!w)
            val response = api.send(HttpMethod.Put, path) { contentType(ContentType.Application.Json); setBody(body) }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            response.body<Progress>()
        } else {
            val api = app.api
            // A series target uses its own id; a season or episode uses its seriesId.
            val path = "/api/progress/series/" +
                (if (target.kind == "series") target.id else target.seriesId) +
                "/watched"
            // A null season marks the whole series.
            val body = SeriesWatchedIn(!w, if (target.kind == "season") target.seasonNumber else null)
            val response = api.send(HttpMethod.Put, path) { contentType(ContentType.Application.Json); setBody(body) }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            response.body<JsonElement>()
        }
    }.onFailure { if (it is CancellationException) throw it }
    // This runs even when the request failed (not when cancelled), so views refresh either way.
    app.liveTick++
}
