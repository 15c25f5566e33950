/*
 * Runs the dialog's identify search: it turns the id, title and year fields into optional named
 * values, sends them with the kind to the admin identify search call, and writes the returned
 * candidates or the failure message back into the shared states.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Candidate

internal suspend fun identifyDialogSearch(
    kind: String,
    app: AppState,
    id: MutableState<String>,
    title: MutableState<String>,
    year: MutableState<String>,
    results: MutableState<List<Candidate>>,
    error: MutableState<String?>,
) {
    try {
        // A blank id still takes the fourth slot, as a pair without a value
        val withId = when {
            // An id starting with "tt" goes as text under imdb_id; any other id must be numeric
            // and is keyed by kind, so "603" with kind "movie" becomes tmdb_id 603, while "abc"
            // becomes null.
            id.value.startsWith("tt") -> "imdb_id" to id.value
            id.value.isBlank() -> "x" to null
            kind == "movie" -> "tmdb_id" to id.value.toIntOrNull()
            else -> "tvdb_id" to id.value.toIntOrNull()
        }
        results.value = app.api.get<List<Candidate>>("/api/admin/identify/search",
            "kind" to kind,
            "title" to title.value.trim().takeIf { it.isNotBlank() },
            "year" to year.value.toIntOrNull(),
            withId
        )
        error.value = null
    } catch (e: ApiException) {
        // On failure the results state keeps its earlier list.
        error.value = e.message
    }
}
