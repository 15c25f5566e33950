package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteCreate
import de.beltevia.media.api.Series
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** Toggles the favorite state of a series through the API and flips [fav] once the request succeeded.
 *  API errors leave [fav] unchanged. */
internal suspend fun toggleSeriesFavorite(app: AppState, s: Series, fav: MutableState<Boolean>) {
    // Only ApiException is caught; any other exception propagates and leaves fav unchanged.
    try {
        // fav.value true means the series is currently a favorite, so this branch removes it.
        if (fav.value) {
            app.api.delete("/api/favorites/series/${s.id}")
        } else {
            val api = app.api
            val body = FavoriteCreate(targetType = "series", seriesId = s.id)
            val response = api.send(HttpMethod.Post, "/api/favorites") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // Non-success responses are turned into an ApiException carrying the server's error text
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The body is read and discarded.
            response.body<JsonElement>()
        }
        // Reached only when the delete or post finished without throwing.
        fav.value = !fav.value
    } catch (e: ApiException) {
        // Ignored: the favorite state simply stays as it was
    }
}
