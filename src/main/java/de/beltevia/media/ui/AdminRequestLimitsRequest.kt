/*
 * Sends a PUT with a user's new movie and series limits, read from two text fields, then
 * increments tick. Any error, including a non-success status raised as ApiException, is caught by
 * runCatching and dropped.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.UserLimitsIn
import de.beltevia.media.api.WishUser
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

internal suspend fun adminRequestLimitsRequest(app: AppState, user: WishUser, movieLimit: MutableState<String>, seriesLimit: MutableState<String>, tick: MutableState<Int>) {
    runCatching {
        val api = app.api
        val path = "/api/admin/wishes/users/${user.id}/limits"
        // Blank or non-numeric text such as "5a" becomes null, while "12" becomes 12.
        val limits = UserLimitsIn(movieLimit.value.toIntOrNull(), seriesLimit.value.toIntOrNull())
        val resp = api.send(HttpMethod.Put, path) {
            contentType(ContentType.Application.Json)
            setBody(limits)
        }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, api.errorText(resp))
        resp.body<JsonElement>()
    }
    // This runs after runCatching, so tick goes up whether or not the request succeeded.
    tick.value = tick.value + 1
}
