package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginResponse
import de.beltevia.media.api.TotpSetupRequest
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

// This excerpt holds the step that submits the two-factor setup form on the login screen.
// It reads the form state, posts the setup request, and either reports the server's error
// or signs the user in. Members declared in other parts of the class and used here:
//   fun readEmail(state: MutableState<String>): String
//   fun readPassword(state: MutableState<String>): String
//   fun readCode(state: MutableState<String>): String
//   fun readSetup(state: MutableState<LoginResponse>): LoginResponse?
//   fun runLoginCoroutine(scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String>, block: suspend () -> Unit)
//   fun setHint(state: MutableState<String>, s: String)
//   fun handleLogin(app: AppState, onLoggedIn: () -> Unit, email: MutableState<String>, step: MutableState<Step>, code: MutableState<String>, setup: MutableState<LoginResponse>, changeToken: MutableState<String>, error: MutableState<String>, response: LoginResponse)
private fun submitSetup(
    app: AppState,
    setup: androidx.compose.runtime.MutableState<LoginResponse>,
    email: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    hint: androidx.compose.runtime.MutableState<String>,
    onLoggedIn: () -> Unit,
    step: androidx.compose.runtime.MutableState<Step>,
    changeToken: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) = runLoginCoroutine(scope, loading, error) {
    // With no stored setup response, this returns quietly without sending anything or setting an
    // error.
    val info = readSetup(setup) ?: return@runLoginCoroutine
    val api = app.api
    // The password is sent untrimmed because surrounding spaces may belong to it. A setup response
    // without a setup token throws here, before any request is made.
    val request = TotpSetupRequest(
        info.setupToken!!, readEmail(email).trim(), readPassword(password), readCode(code).trim(),
    )
    // Only a failure to reach the server is mapped to the connection message.
    val httpResponse = try {
        api.http.preparePost(api.baseUrl + "/api/auth/totp-setup") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.execute()
    } catch (e: Exception) {
        // Cancellation must be rethrown so that a cancelled coroutine stops instead of being
        // reported as a connection error.
        if (e is CancellationException) throw e
        throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
    }
    if (!httpResponse.status.isSuccess()) {
        // Status 0 is kept for the connection failure above, so a real HTTP status here tells the
        // two cases apart.
        throw ApiException(httpResponse.status.value, api.errorText(httpResponse))
    }
    // A body that cannot be parsed throws here, outside the try, so it is not shown as a
    // connection error.
    val response = httpResponse.body<LoginResponse>()
    // Danach mit dem NAECHSTEN Code (aus der App) anmelden.
    setHint(hint, "Zwei-Faktor-Anmeldung eingerichtet. Bitte jetzt mit dem nächsten Code aus der App anmelden.")
    handleLogin(app, onLoggedIn, email, step, code, setup, changeToken, error, response)
}
