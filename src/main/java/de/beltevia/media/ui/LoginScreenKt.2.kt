package de.beltevia.media.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.PasswordExpiredRequest
import de.beltevia.media.textMuted
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ServerToggleLabel(app: AppState, serverExpanded: MutableState<Boolean>) {
    Text(
        if (serverExpanded.value) "Server ausblenden"
        else "Server: ${app.api.baseUrl.removePrefix("https://")}",
        color = textMuted,
    )
}

@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, onDone: () -> Unit) {
    // The Done key submits only once exactly six digits are entered.
    OutlinedTextField(
        value = value,
        // Only digits are accepted, at most six of them.
        onValueChange = { onChange(it.filter(Char::isDigit).take(6)) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("Code") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = { if (value.length == 6) onDone() },
        ),
        singleLine = true,
    )
}

private fun submitNewPassword(
    app: AppState,
    changeToken: MutableState<String?>,
    newPassword: MutableState<String>,
    password: MutableState<String>,
    step: MutableState<Step>,
    hint: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    runLogin(scope, loading, error) {
        val api = app.api
        // The change token must already be set from the earlier login attempt; if it is null, the
        // !! throws before any request is sent.
        val request = PasswordExpiredRequest(changeToken.value!!, newPassword.value)
        // Transport failures are reported as a generic connection error; cancellation passes through.
        val response = try {
            api.http.post("${api.baseUrl}/api/auth/password-expired") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        } catch (e: Exception) {
            // Rethrown so that cancelling the scope ends the coroutine instead of being shown as a
            // connection error.
            if (e is CancellationException) throw e
            // Status 0 marks that no HTTP response was received.
            throw ApiException(0, "Keine Verbindung zum Server.")
        }
        // On a non-2xx status nothing below runs, so the entered passwords and the step stay as
        // they are for another try.
        if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
        // Both password fields are cleared before going back to the credentials step.
        password.value = ""
        newPassword.value = ""
        step.value = Step.CREDENTIALS
        hint.value = "Passwort geändert. Bitte mit dem neuen Passwort anmelden."
    }
}
