/*
 * Posts the trimmed email to the reset endpoint; connection failures become ApiException with
 * status 0, and non-success replies carry the server status and app.api.errorText's message.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.EmailIn
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

// Fordert die Passwort-Reset-Mail an; das neue Passwort wird danach im Browser gesetzt.
internal suspend fun requestPasswordReset(app: AppState, email: String) {
    val r = try {
        app.api.http.post(app.api.baseUrl + "/api/auth/password-reset/request") {
            contentType(ContentType.Application.Json)
            setBody(EmailIn(email.trim()))
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that an aborted coroutine is not reported as a connection
        // failure.
        if (e is CancellationException) throw e
        throw ApiException(0, "Keine Verbindung zum Server.")
    }
    // On success the function just returns, and the response body is not read.
    if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
}
