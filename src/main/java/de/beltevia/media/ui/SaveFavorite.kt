/*
 * Posts a named favourite to the server and sets saved to true only after a successful status and
 * a body read as JSON. An ApiException is swallowed and leaves saved unchanged.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteNameIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

internal suspend fun saveFavorite(app: AppState, type: String, name: String, saved: MutableState<Boolean>) {
    try {
        val api = app.api
        // Any type other than "studio" is sent as "person", so "actor" becomes "person".
        val favorite = FavoriteNameIn(if (type == "studio") "studio" else "person", name)
        val response = api.send(HttpMethod.Post, "/api/favorites") {
            contentType(ContentType.Application.Json)
            setBody(favorite)
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The parsed body is discarded. Because this read comes before saved is set, a failure
        // here leaves saved unchanged.
        response.body<JsonElement>()
        // Set only once the server has stored the favourite.
        saved.value = true
    } catch (_: ApiException) {
    }
}
