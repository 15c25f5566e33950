package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.EmailCodeRequest
import de.beltevia.media.api.SentResponse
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
import kotlinx.coroutines.CoroutineScope

// Requests a login code by email and switches the screen to code entry on success.
private fun sendEmailCode(
    app: AppState,
    login: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<String>,
    code: MutableState<String>,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    loginScreenRun(scope, busy, error) {
        val api = app.api
        // Only the login is trimmed; the password is sent exactly as typed.
        val request = EmailCodeRequest(login.value.trim(), password.value)
        val response = try {
            val builder = HttpRequestBuilder()
            builder.url(api.baseUrl + "/api/auth/login/email-code")
            builder.method = HttpMethod.Post
            builder.contentType(ContentType.Application.Json)
            builder.setBody(request)
            HttpStatement(builder, api.http).execute()
        } catch (exception: Exception) {
            // Cancellation is rethrown so a cancelled scope stops the coroutine instead of showing
            // a connection error.
            if (exception is CancellationException) throw exception
            // Any other failure while sending means the server could not be reached
            throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
        }
        // A reply that arrives but is not 2xx keeps its real status code and the server's error
        // text, unlike the status 0 used when sending fails.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The body is read before any state changes, so a response that fails to parse leaves the
        // screen in its current mode.
        response.body<SentResponse>()
        mode.value = "email"
        code.value = ""
        message.value = "Wir haben dir einen Code an ${login.value.trim()} geschickt. Er gilt 10 Minuten."
    }
}
