/*
 * Asks the server to re-fetch a series from TheTVDB by posting a null TVDB id to the same endpoint
 * applyTvdbCandidate uses. It then bumps the local and app-wide counters and reports its status
 * through info.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.TvdbIdIn
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonElement

/** Holt die Serie neu von TheTVDB. */
internal suspend fun refreshSeriesFromTvdb(
    app: AppState,
    id: String,
    info: MutableState<String?>,
    tick: MutableState<Int>,
) {
    info.value = "Hole von TheTVDB …"
    try {
        val api = app.api
        val response = api.send(
            HttpMethod.Post,
            "/api/admin/series/$id/tvdb",
            PostTvdbIdRequest(TvdbIdIn(null)),
        )
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The response must be a non-null JSON document.
        response.call.bodyNullable(TypeInfo(JsonElement::class, typeOf<JsonElement>())) as JsonElement
        tick.value = tick.value + 1
        app.refreshTick++
        info.value = "Neu geholt."
    } catch (e: ApiException) {
        // Only ApiException is shown in info. Other failures, such as a null reply body, propagate
        // to the caller.
        info.value = e.message
    }
}
