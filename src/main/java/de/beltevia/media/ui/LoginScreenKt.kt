package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.LoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private fun submitCredentialsChecked(
    app: AppState,
    server: MutableState<String>,
    hint: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    step: MutableState<Step>,
    code: MutableState<String>,
    setup: MutableState<LoginResponse>,
    changeToken: MutableState<String>,
    error: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) = run(scope, busy, error) {
    val addr = serverValue(server).trim().trimEnd('/')
    if (addr != app.api.baseUrl) app.api.baseUrl = serverValue(server)
    // Kurzer Versionscheck: neuer Server, alte App → klar benennen.
    val info = app.api.info()
    // A newer API version only shows a hint; login still proceeds.
    if (info.apiVersion > 1) {
        setHint(hint, "Der Server ist neuer als diese App – bitte die App aktualisieren.")
    }
    val api = app.api
    // The email is trimmed as in the check, but the password is sent exactly as typed.
    val request = LoginRequest(emailValue(email).trim(), passwordValue(password))
    // Verbindungsfehler als ApiException melden, Abbruch der Coroutine weiterreichen.
    val response = try {
        api.http.request(api.baseUrl + "/api/auth/login") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Status 0 stands for "no HTTP response at all".
        throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
    }
    if (!response.status.isSuccess()) {
        // Any non-2xx status ends here with the server's error text, so handle only ever gets a
        // successful body.
        throw ApiException(response.status.value, api.errorText(response))
    }
    handle(app, onLoggedIn, email, step, code, setup, changeToken, error, response.body<LoginResponse>())
}

private fun submitCredentials(
    email: MutableState<String>,
    error: MutableState<String>,
    app: AppState,
    server: MutableState<String>,
    hint: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    step: MutableState<Step>,
    code: MutableState<String>,
    setup: MutableState<LoginResponse>,
    changeToken: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    if (!emailValue(email).trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
        setError(error, "Bitte eine gültige E-Mail-Adresse eingeben.")
        return
    }
    submitCredentialsChecked(app, server, hint, email, password, onLoggedIn, step, code, setup, changeToken, error, scope, busy)
}
