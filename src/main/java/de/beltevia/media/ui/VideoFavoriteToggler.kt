/*
 * Toggles a video's favorite state on the server and mirrors it in a Compose MutableState, as a
 * suspend function of a CoroutineScope that callers can run as a coroutine body. A true flag sends
 * DELETE and a false flag sends POST. The flag flips only after the request finishes without an
 * ApiException, so a failed call leaves the UI unchanged.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteCreate
import de.beltevia.media.api.Video
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/** Schaltet den Favoriten-Status des Videos auf dem Server um. */
internal class VideoFavoriteToggler(
    private val app: AppState,
    private val v: Video,
    private val favDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (favDelegate.value) app.api.delete("/api/favorites/video/${v.id}")
            else {
                val api = app.api
                val response = api.send(HttpMethod.Post, "/api/favorites", FavoritePostBlock(FavoriteCreate("video", v.id)))
                // A non-success status becomes an ApiException, so the catch below skips the flip.
                if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
                // The decoded JsonElement is discarded; reading it only consumes the response
                // body.
                response.body<JsonElement>()
            }
            // Inverting after the request keeps the UI state in step with the server.
            favDelegate.value = !favDelegate.value
        } catch (e: ApiException) {
            // Bei Fehlern bleibt der Status unverändert
        }
    }
}
