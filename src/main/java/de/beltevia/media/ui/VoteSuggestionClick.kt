/*
 * Toggles a vote on a suggestion inside a launched coroutine, so invoke returns before the request
 * finishes. It sends DELETE to the vote endpoint when the suggestion is already voted and POST
 * otherwise. On success, it merges the returned suggestion into the shared replacement map by id.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VoteSuggestionClick(
    private val scope: CoroutineScope,
    private val app: AppState,
    private val suggestion: Suggestion,
    private val replaced: MutableState<Map<String, Suggestion>>,
) : () -> Unit {
    /** Votes for (or removes a vote from) a suggestion.*/
    override fun invoke() {
        scope.launch {
            runCatching {
                val response = app.api.send(
                    if (suggestion.voted) io.ktor.http.HttpMethod.Delete else
                        io.ktor.http.HttpMethod.Post,
                    "/api/suggestions/${suggestion.id}/vote",
                )
                val api = app.api
                // A non-success status becomes an ApiException, which runCatching swallows, so the
                // map stays unchanged on failure.
                if (!response.status.isSuccess()) {
                    throw ApiException(response.status.value, api.errorText(response))
                }
                response.body<Suggestion>()
            }.onSuccess { updated -> replaced.value = replaced.value + (updated.id to updated) }
        }
    }
}
