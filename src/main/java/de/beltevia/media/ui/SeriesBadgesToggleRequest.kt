/*
 * Sends a PUT that marks a series as watched or unwatched, then bumps app.liveTick on success. A
 * non-success status, a body that fails to parse as JSON, or any other exception sets shown back
 * to before. Cancellation is rethrown untouched.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.SeriesWatchedIn

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonElement

internal suspend fun seriesBadgesToggleRequest(
    app: AppState,
    counts: SeriesCounts,
    next: Boolean,
    before: Int,
    shown: MutableState<Int>,
) {
    try {
        val api = app.api
        val r = api.send(
            HttpMethod.Put,
            "/api/progress/series/${counts.seriesId}/watched",
            SeriesBadgesPutRequest(SeriesWatchedIn(next)),
        )
        if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
        // The body is read only so that an unparsable response counts as a failure.
        r.body<JsonElement>()
        app.liveTick++
    } catch (err: Exception) {
        // Cancellation must propagate instead of being handled as a failed request.
        if (err is CancellationException) throw err
        // Restore the previous count when the request fails.
        shown.value = before
    }
}
