package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.AdminVideo
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Candidate
import de.beltevia.media.api.TmdbIdIn

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Übernimmt einen TMDB-Treffer für das Video. Erhöhte Zähler lassen die
 * Ansichten neu laden; das Ergebnis oder der Fehler landet in [info].
 */
private fun identifyVideo(
    scope: CoroutineScope,
    app: AppState,
    id: String,
    c: Candidate,
    tick: MutableState<Int>,
    info: MutableState<String?>,
) {
    scope.launch {
        info.value =
            try {
                val response = app.api.send(
                    HttpMethod.Post, "/api/admin/videos/$id/identify",
                ) {
                    setBody(TmdbIdIn(c.id))
                }
                // A non-success status becomes an ApiException so that the catch below writes the
                // server's error text into info.
                if (!response.status.isSuccess()) {
                    throw ApiException(response.status.value, app.api.errorText(response))
                }
                // The parsed body is discarded. The counters below only change once it has been
                // read successfully.
                response.body<JsonElement>()
                tick.value++
                app.refreshTick++
                "Übernommen: ${c.title}"
            } catch (e: ApiException) {
                e.message
            }
    }
}

/**
 * Löscht das Video über die Admin-API; [fromDisk] wird als Parameter
 * `files` mitgeschickt. Fehler landen in [error].
 */
private fun deleteVideo(
    scope: CoroutineScope,
    app: AppState,
    video: AdminVideo,
    onDeleted: () -> Unit,
    fromDisk: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            // fromDisk is read when the coroutine runs, not when deleteVideo is called.
            val response = app.api.send(
                HttpMethod.Delete, "/api/admin/videos/${video.id}",
            ) { parameter("files", fromDisk.value) }
            if (response.status.isSuccess()) {
                // Only called on success. A previous error value is not cleared here.
                onDeleted()
            } else {
                throw ApiException(response.status.value, app.api.errorText(response))
            }
        } catch (e: ApiException) {
            error.value = e.message
        }
    }
}
