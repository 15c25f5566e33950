package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.VoteIn
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Recommendation: PUT /api/recommendations/vote. send() + Statuscheck; die Fehlermeldung
// kommt aus errorText() der Antwort. Fehler werden verschluckt.
suspend fun sendVote(app: AppState, target: MenuTarget, v: Int) {
    // Cancellation is caught as well, so liveTick still increments after a cancelled vote.
    runCatching {
        val response = app.api.send(HttpMethod.Put, "/api/recommendations/vote") {
            contentType(ContentType.Application.Json)
            setBody(VoteIn(target.kind, target.id, v))
        }
        if (!response.status.isSuccess()) {
            // Throwing here puts failed statuses on the same swallowed path as network errors.
            throw ApiException(response.status.value, app.api.errorText(response))
        }
    }
    // liveTick wird auch nach einem Fehler hochgezählt
    app.liveTick++
}
