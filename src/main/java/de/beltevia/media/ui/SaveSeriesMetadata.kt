/*
 * Saves edited series metadata by building a SeriesEditIn from the trimmed form states plus the
 * edit's URLs and cast, and sending it as a JSON PUT. Genre names are matched case-insensitively
 * against the known genres to get IDs, and unmatched names are dropped. On success both the local
 * tick and the app-wide refreshTick go up; an ApiException's message becomes the info text
 * instead.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Genre
import de.beltevia.media.api.SeriesEdit
import de.beltevia.media.api.SeriesEditIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/**
 * Speichert die bearbeiteten Serien-Metadaten per PUT; die Genre-Namen werden vorher
 * gegen [genres] zu IDs aufgelöst.
 */
internal suspend fun saveSeriesMetadata(
    genres: List<Genre>,
    app: AppState,
    id: String,
    edit: SeriesEdit,
    titleState: MutableState<String>,
    originalState: MutableState<String>,
    sortState: MutableState<String>,
    descState: MutableState<String>,
    yearState: MutableState<String>,
    lockedState: MutableState<Boolean>,
    tickState: MutableState<Int>,
    infoState: MutableState<String?>,
) {
    val message = try {
        // IDs follow the order of genres, not edit.genres.
        val genreIds = genres
            .filter { g -> edit.genres.any { it.equals(g.name, ignoreCase = true) } }
            .map { it.id }
        val api = app.api
        // Blank optional texts become null, and a year like "20x4" that is not an integer becomes
        // null.
        val input = SeriesEditIn(
            title = titleState.value.trim(),
            originalTitle = originalState.value.trim().ifBlank { null },
            sortTitle = sortState.value.trim().ifBlank { null },
            description = descState.value.trim().ifBlank { null },
            productionYear = yearState.value.toIntOrNull(),
            posterUrl = edit.posterUrl,
            backdropUrl = edit.backdropUrl,
            logoUrl = edit.logoUrl,
            genreIds = genreIds,
            cast = edit.cast,
            metadataLocked = lockedState.value,
        )
        val response = api.send(HttpMethod.Put, "/api/admin/series/$id/metadata") {
            contentType(ContentType.Application.Json)
            setBody(input)
        }
        // Non-2xx statuses become an ApiException, so the server's error text reaches infoState
        // through the catch.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        response.body<JsonElement>()
        tickState.value = tickState.value + 1
        app.refreshTick++
        "Gespeichert."
    } catch (e: ApiException) {
        // A null message clears infoState.
        e.message
    }
    infoState.value = message
}
