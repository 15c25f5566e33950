/*
 * Renders a password-change form and posts the current password, the authenticator code and the
 * new password to the server. The composable keeps five remembered states and hands them to
 * changePassword, which runs in the composition's coroutine scope. busy is set before the launch
 * and cleared in finally, so the button stays disabled while the request runs. On success the
 * session is cleared and onLogout is called; an ApiException's message is shown below the button
 * instead.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import de.beltevia.media.textMuted
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.PasswordChange
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.launch

/** Bereich „Passwort ändern“ (Profil → Sicherheit); danach geht es zurück zur Anmeldung. */
@Composable
fun ChangePasswordSection(onLogout: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Text("Passwort ändern", fontWeight = FontWeight.Bold)
    Text(
        "Neues Passwort: mindestens 8 Zeichen mit Großbuchstabe, Zahl und Sonderzeichen. " +
            "Danach meldest du dich mit dem neuen Passwort wieder an.",
        color = textMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    PasswordField(current.value, { current.value = it }, "Aktuelles Passwort")
    OutlinedTextField(
        value = code.value,
        onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Code aus der Authenticator-App") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
    PasswordField(next.value, { next.value = it }, "Neues Passwort")
    Button(
        onClick = {
            busy.value = true
            error.value = null
            scope.launch { changePassword(app, onLogout, current, code, next, error, busy) }
        },
        // The code is checked by the server only where two-factor login is set up.
        enabled = !busy.value && current.value.isNotEmpty() && next.value.length >= 8,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Passwort ändern") }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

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
            // Turning a failed status into an ApiException sends it down the same catch path that
            // shows the message.
            throw ApiException(response.status.value, api.errorText(response))
        }
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        // Runs on success, on an API error and on any other exception, so the button is always
        // re-enabled.
        busy.value = false
    }
}
