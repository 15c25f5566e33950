/*
 * Sends the PIN typed into the field to the server and turns the outcome into a status text. On
 * success the cached user is marked as having a PIN and the field is cleared. On any failure,
 * including a non-success status, the exception message is shown instead.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.SwitchPinIn
import de.beltevia.media.api.ApiException
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Speichert den eigenen Wechsel-PIN und leert nach erfolgreichem Speichern das Eingabefeld.
 */
internal suspend fun saveSwitchPin(app: AppState, pin: MutableState<String>, info: MutableState<String?>) {
    val msg = try {
        val r = app.api.send(HttpMethod.Put, "/api/auth/me/switch-pin") { contentType(ContentType.Application.Json); setBody(SwitchPinIn(pin = pin.value)) }
        if (r.status.isSuccess()) {
            // If app.me is null it stays null, but the field is still cleared.
            app.me = app.me?.copy(hasSwitchPin = true); pin.value = ""
            "PIN gespeichert."
        } else throw ApiException(r.status.value, app.api.errorText(r))
    } catch (e: Exception) { e.message }
    info.value = msg
}
