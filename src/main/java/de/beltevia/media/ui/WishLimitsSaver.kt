package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.WishLimits

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Saves the global wish limits with PUT /api/admin/wishes/limits. Text fields
 * that are not numbers fall back to 0 for movies and series and 7 for days.
 * Bumps the reload tick on success.
 */
internal class WishLimitsSaver(
    private val app: AppState,
    private val movie: MutableState<String>,
    private val series: MutableState<String>,
    private val days: MutableState<String>,
    private val tick: MutableState<Int>,
    private val info: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only ApiException is caught; any other failure from send or reading the body reaches the
        // caller with info untouched.
        try {
            val api = app.api
            val body = WishLimits(
                movie.value.toIntOrNull() ?: 0,
                series.value.toIntOrNull() ?: 0,
                days.value.toIntOrNull() ?: 7,
            )
            // JSON body; the response body is read as a JsonElement.
            val r = api.send(HttpMethod.Put, "/api/admin/wishes/limits") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // A non-success status becomes an ApiException, caught below, so its text lands in
            // info and the tick stays unchanged.
            if (!r.status.isSuccess()) {
                throw ApiException(r.status.value, api.errorText(r))
            }
            r.body<JsonElement>()
            // Bumped only after the body was read, so a reload follows only a fully successful
            // save.
            tick.value = tick.value + 1
            info.value = "Gespeichert."
        } catch (e: ApiException) {
            info.value = e.message
        }
    }
}
