/*
 * Toggles a menu target's favorite on the server, deleting it when fav says it is already set and
 * posting a FavoriteCreate otherwise, then bumps the shared liveTick whatever the outcome.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteCreate
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** POST /api/favorites oder DELETE. Danach wird liveTick erhöht. */
internal suspend fun toggleFavorite(app: AppState, target: MenuTarget, fav: Boolean) {
    try {
        val isSeries = target.kind == "series"
        // fav is the current state, so true means remove.
        if (fav) {
            // The path segment is "series" only for kind "series"; every other kind is treated as
            // a video.
            app.api.delete("/api/favorites/${if (isSeries) "series" else "video"}/${target.id}")
        } else {
            val api = app.api
            val req = if (isSeries) FavoriteCreate(targetType = "series", seriesId = target.id)
                      else                  FavoriteCreate(targetType = "video", videoId = target.id)
            val response = api.send(HttpMethod.Post, "/api/favorites") {
                contentType(ContentType.Application.Json)
                setBody(req)
            }
            // A non-2xx status becomes an ApiException, which the catch below swallows.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The body is parsed as JSON and discarded.
            response.body<JsonElement>()
        }
    } catch (e: Throwable) { /* Fehler werden ignoriert, liveTick wird trotzdem erhöht */ }
    app.liveTick++
}
