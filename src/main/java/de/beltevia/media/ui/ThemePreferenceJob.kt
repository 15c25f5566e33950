package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.ThemeState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import de.beltevia.media.themeColor

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Saves the picked theme on the server: a successful PUT stores the returned
 * Me; a failure restores the previous accent and shows the error.
 */
internal class ThemePreferenceJob(
    private val app: AppState,
    private val id: String,
    private val before: String?,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            val prefs = PreferencesIn(theme = id)
            val res = app.api.send(HttpMethod.Put, "/api/auth/me/preferences") {
                contentType(ContentType.Application.Json)
                setBody(prefs)
            }
            // A non-success status is thrown so it reaches the same catch as network and parse
            // errors, carrying the server's error text.
            if (!res.status.isSuccess()) throw ApiException(res.status.value, app.api.errorText(res))
            // The error is cleared only after the returned Me is parsed and stored.
            app.me = res.body<Me>()
            error.value = null
        } catch (e: Exception) {
            // Restore the previous accent and show the failure.
            ThemeState.accent = themeColor(before)
            // Fallback text only when the exception has no message.
            error.value = e.message ?: "Konnte nicht gespeichert werden."
        }
    }
}
