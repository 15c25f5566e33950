package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.LoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("email") }
    var step by remember { mutableStateOf(Step.ENTER_CODE) }
    var setup by remember { mutableStateOf<LoginResponse?>(null) }
    var changeToken by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Schickt E-Mail, Passwort und Code an den Server und reicht die Antwort an handle weiter.
    fun submitCode() {
        run {
            val api = app.api
            // Email and code are trimmed, but the password is sent exactly as typed.
            val request = LoginRequest(
                email.trim(), password,
                code.trim(), method = method,
            )
            // Nur der Verbindungsaufbau wird als Verbindungsfehler gemeldet.
            val response = try {
                val builder = HttpRequestBuilder()
                // baseUrl is joined as is, so a trailing slash there yields a double slash.
                builder.url(api.baseUrl + "/api/auth/login")
                builder.method = HttpMethod.Post
                builder.contentType(ContentType.Application.Json)
                builder.setBody(request)
                HttpStatement(builder, api.http).execute()
            } catch (e: Exception) {
                // Coroutine cancellation must propagate; otherwise a cancelled login would be
                // reported as a connection failure.
                if (e is CancellationException) throw e
                // Status 0 marks that no HTTP response arrived at all.
                throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
            }
            if (!response.status.isSuccess()) {
                // Non-2xx replies keep the real status code and the server's error text.
                throw ApiException(response.status.value, api.errorText(response))
            }
            // Decoding happens outside the try, so a malformed body surfaces as its own error
            // rather than the connection message.
            val loginResponse: LoginResponse = response.body()
            handle(loginResponse)
        }
    }

}
