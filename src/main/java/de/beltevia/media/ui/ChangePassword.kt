package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.PasswordChange
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Caller sets busy beforehand; every path out of this function clears it again.
 */
internal suspend fun changePassword(
    app: AppState,
    onLoggedOut: () -> Unit,
    current: MutableState<String>,
    code: MutableState<String>,
    next: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val api = app.api
        val change = PasswordChange(
            current.value,
            code.value,
            next.value,
        )
        val response = api.send(HttpMethod.Post, "/api/auth/password") {
            contentType(ContentType.Application.Json)
            setBody(change)
        }
        if (response.status.isSuccess()) {
            // The old session is invalid after a password change, so log out.
            app.api.clearSession("Passwort geändert. Bitte mit dem neuen Passwort anmelden.")
            onLoggedOut()
        } else {
            // Turned into an ApiException so the catch below shows the server's error text in the
            // form.
            throw ApiException(response.status.value, api.errorText(response))
        }
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        // Also runs when a non-ApiException escapes, so busy never stays set.
        busy.value = false
    }
}
