/*
 * Posts the chosen search candidate's id to the series' TVDB admin endpoint, checks the reply,
 * then bumps both the local tick and the app-wide refresh counter so dependent views reload.
 * Progress and outcome are reported through the shared info state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Candidate
import de.beltevia.media.api.TvdbIdIn
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonElement

/** Übernimmt einen Suchtreffer von TheTVDB für die Serie. */
internal suspend fun applyTvdbCandidate(
    app: AppState,
    id: String,
    candidate: Candidate,
    info: MutableState<String?>,
    tick: MutableState<Int>,
) {
    info.value = "Hole von TheTVDB …"
    try {
        val api = app.api
        val response = api.send(
            HttpMethod.Post,
            "/api/admin/series/$id/tvdb",
            PostTvdbIdRequest(TvdbIdIn(candidate.id)),
        )
        // Any non-2xx status becomes an ApiException carrying the server's error text, so the
        // catch below shows that text in info.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The response must be a non-null JSON document.
        response.call.bodyNullable(TypeInfo(JsonElement::class, typeOf<JsonElement>())) as JsonElement
        // The counters change only after a successful status and a non-null body, so a failed
        // request leaves the views as they were.
        tick.value = tick.value + 1
        app.refreshTick++
        info.value = "Übernommen: ${candidate.title}"
    } catch (e: ApiException) {
        info.value = e.message
    }
}
