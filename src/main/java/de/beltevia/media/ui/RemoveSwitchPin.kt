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

/** Entfernt den eigenen Wechsel-PIN, indem kein PIN gesendet wird. */
internal suspend fun removeSwitchPin(app: AppState, info: MutableState<String?>) {
    val msg = try {
        // A null pin in the same PUT removes the PIN.
        val r = app.api.send(HttpMethod.Put, "/api/auth/me/switch-pin") { contentType(ContentType.Application.Json); setBody(SwitchPinIn(pin = null)) }
        if (r.status.isSuccess()) {
            // hasSwitchPin changes only after success; on failure app.me keeps its old value.
            app.me = app.me?.copy(hasSwitchPin = false)
            "PIN entfernt."
        } else throw ApiException(r.status.value, app.api.errorText(r))
    } catch (e: Exception) { e.message }
    info.value = msg
}
