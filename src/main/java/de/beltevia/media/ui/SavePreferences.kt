/*
 * Sends the skip-intro flag by PUT and keeps the returned Me on the app state; any failure flips
 * the toggle back and stores an error message.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Persistiert den Intro-Skip-Schalter; bei Fehler wird der Schalter zurückgesetzt. */
internal suspend fun savePreferences(app: AppState, v: Boolean, skipIntro: MutableState<Boolean>, prefError: MutableState<String?>) {
    // Any exception sets skipIntro to !v, so saving true shows false again; a null message falls
    // back to the default text.
    try {
        // PUT /api/auth/me/preferences → aktualisiertes Me zurück → App-State halten.
        val body = PreferencesIn(skipIntroAuto = v)
        val r = app.api.send(HttpMethod.Put, "/api/auth/me/preferences") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // A non-success status is rethrown as ApiException with the server's error text, so one
        // catch handles it.
        if (r.status.isSuccess()) app.me = r.body<Me>()
        else throw ApiException(r.status.value, app.api.errorText(r))
    } catch (e: Exception) { skipIntro.value = !v; prefError.value = e.message ?: "Konnte nicht gespeichert werden." }
}
