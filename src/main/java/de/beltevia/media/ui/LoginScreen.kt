/*
 * Runs sign-in as a small state machine whose step decides which form is shown: credentials, a
 * second-factor code, first-time authenticator setup, or a forced new password. Each submit goes
 * through the local run, which flags loading, clears the old error and turns exceptions into
 * errorText. Every request posts JSON to a path under app.api.baseUrl. Connection failures become
 * ApiException(0, …), cancellation is rethrown, and a non-success status becomes an ApiException
 * carrying the server's error text. Each parsed LoginResponse goes to handle, which picks the next
 * step or starts the session. Smaller composables supply the code field, the password field with a
 * visibility toggle and the logo, which falls back to text.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.beltevia.media.AppState
import de.beltevia.media.Background
import de.beltevia.media.TextMuted
import de.beltevia.media.copyToClipboard
import de.beltevia.media.openExternalUrl
import de.beltevia.media.savedAccounts
import de.beltevia.media.api.LoginResponse
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.jetbrains.compose.resources.decodeToImageBitmap
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.TextUnit
import de.beltevia.media.accent
import de.beltevia.media.textMuted
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.EmailCodeRequest
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.PasswordExpiredRequest
import de.beltevia.media.api.SentResponse
import de.beltevia.media.api.TotpSetupRequest
import de.beltevia.media.api.SUPPORTED_API_VERSION
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Die Schritte der Anmeldung. */
private enum class Step { CREDENTIALS, CODE, SETUP, NEW_PASSWORD }

/**
 * Holds all login form state in remembered Compose state, so it survives recomposition but starts
 * fresh each time the screen enters composition. onLoggedIn is called only from handle, after the
 * session has been started.
 */
@OptIn(ExperimentalEncodingApi::class)
@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    // Coroutines from run are launched in this scope, so they are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(Step.CREDENTIALS) }
    // Pre-filled from the "last_email" store key, which handle writes after a successful login.
    var email by remember { mutableStateOf(app.store.get("last_email") ?: "") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Chooses the hint and validity rule in the CODE step and is sent as the method field of the
    // LoginRequest in submitCode.
    var method by remember { mutableStateOf("totp") } // 'totp' | 'email' | 'recovery'
    var newPassword by remember { mutableStateOf("") }
    // An editable copy of the server address; it reaches app.api.baseUrl only when credentials are
    // submitted.
    var serverUrl by remember { mutableStateOf(app.api.baseUrl) }
    var showServer by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Starts with the current value of app.api.sessionEnded, so a message already stored there
    // shows on first display.
    var errorText by remember { mutableStateOf<String?>(app.api.sessionEnded.value) }
    var topMessage by remember { mutableStateOf<String?>(null) }
    // Holds the totp_setup answer; the SETUP step reads its QR image, URI and secret, and
    // submitSetup reads its setup token.
    var loginResponse by remember { mutableStateOf<LoginResponse?>(null) }
    var newPasswordError by remember { mutableStateOf<String?>(null) }
    // Set by a password_change_required answer, sent back with the new password.
    var changeToken by remember { mutableStateOf<String?>(null) }

    /** Führt einen Login-Schritt aus und mappt ApiException auf Fehlertext. */
    fun run(block: suspend () -> Unit) {
        // Set before launching so the buttons are disabled in the same frame. Because finally
        // resets it, every outcome (success, error or early return) re-enables the form.
        loading = true
        // Clears the previous error so only the outcome of this attempt is shown.
        errorText = null
        scope.launch {
            try {
                block()
            } catch (e: ApiException) {
                // ApiException messages are shown unchanged; connection failures arrive here with
                // status 0 and a fixed German text.
                errorText = e.message
            } catch (e: Exception) {
                // Any other exception lands here, including a NullPointerException from a `!!` in
                // a submit block or in handle, and JSON parsing errors.
                errorText = "Unerwarteter Fehler: ${e.message}"
            } finally {
                loading = false
            }
        }
    }

    /** Bringt die Server-Antwort in den passenden UI-Zustand. */
    fun handle(result: LoginResponse) {
        // Runs inside a run block, so anything thrown here is reported as errorText and loading is
        // still reset.
        when (result.status) {
            "ok" -> {
                // An "ok" status needs both tokens. If either is null, `!!` throws here, before the
                // email is saved or onLoggedIn runs.
                app.api.startSession(result.accessToken!!, result.refreshToken!!)
                // Zuletzt verwendete E-Mail speichern.
                app.store.set("last_email", email.trim())
                // Called last, after the session and the e-mail have been stored.
                onLoggedIn()
            }
            "totp_required" -> {
                // The current method is kept, so after a second login attempt the last chosen code
                // type is still selected.
                step = Step.CODE
                code = ""
            }
            "totp_setup" -> {
                loginResponse = result
                step = Step.SETUP
                code = ""
            }
            "password_change_required" -> {
                // The token may be null if the server sent none; submitNewPassword then fails at
                // its `!!` and shows the generic error.
                changeToken = result.changeToken
                step = Step.NEW_PASSWORD
            }
            // Unbekannter Status: Fehler anzeigen.
            else -> errorText = "Unbekannte Antwort des Servers (${result.status})."
        }
    }

    // The order matters: baseUrl changes first, so info() and the login request both go to the new
    // address. The version check only sets a notice and does not stop the login. If info() throws,
    // no login request is sent and run shows the error.
    fun submitCredentialsChecked() = run {
        val addr = serverUrl.trim().trimEnd('/')
        if (addr != app.api.baseUrl) app.api.baseUrl = serverUrl
        // Kurzer Versionscheck: neuer Server, alte App → klar benennen.
        val info = app.api.info()
        // A server whose apiVersion is higher than SUPPORTED_API_VERSION still gets the login
        // attempt; the user only sees the notice in topMessage.
        if (info.apiVersion > SUPPORTED_API_VERSION) {
            topMessage = "Der Server ist neuer als diese App – bitte die App aktualisieren."
        }
        val api = app.api
        val request = LoginRequest(email.trim(), password)
        // Verbindungsfehler als ApiException melden, Abbruch der Coroutine weiterreichen.
        val response = try {
            // Only the send is inside the try, so HTTP error statuses are handled separately below
            // instead of being reported as connection failures.
            api.http.request(api.baseUrl + "/api/auth/login") {
                this.method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
        }
        // A non-2xx answer becomes an ApiException with the HTTP status and the text from
        // api.errorText, which run shows.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The body is parsed as a LoginResponse; if parsing fails, the generic error text is
        // shown.
        handle(response.body<LoginResponse>())
    }

    // Checks the address locally so a badly formed e-mail never starts a request or sets loading.
    fun submitCredentials() {
        if (!email.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
            errorText = "Bitte eine gültige E-Mail-Adresse eingeben."
            return
        }
        submitCredentialsChecked()
    }

    // Schickt E-Mail, Passwort und Code an den Server und reicht die Antwort an handle weiter.
    fun submitCode() {
        // Sends e-mail and password again together with the code and the method, so the password
        // typed in the CREDENTIALS step must still be in state.
        run {
            val api = app.api
            val request = LoginRequest(
                email.trim(), password,
                code.trim(), method = method,
            )
            // Nur der Verbindungsaufbau wird als Verbindungsfehler gemeldet.
            val response = try {
                val builder = HttpRequestBuilder()
                builder.url(api.baseUrl + "/api/auth/login")
                builder.method = HttpMethod.Post
                builder.contentType(ContentType.Application.Json)
                builder.setBody(request)
                // Builds the request by hand and runs it on api.http; the flow is the same as the
                // login in submitCredentialsChecked.
                HttpStatement(builder, api.http).execute()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
            }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The answer goes through handle like the first login, so "ok" signs in and any other
            // status changes the step or shows an error.
            val loginResponse: LoginResponse = response.body()
            handle(loginResponse)
        }
    }

    // Requests a login code by email and switches the screen to code entry on success.
    fun sendEmailCode() {
        // Sends e-mail and password to ask for a code; the step is not changed, because this is
        // only reached from the CODE form.
        run {
            val api = app.api
            val request = EmailCodeRequest(email.trim(), password)
            val response = try {
                val builder = HttpRequestBuilder()
                builder.url(api.baseUrl + "/api/auth/login/email-code")
                builder.method = HttpMethod.Post
                builder.contentType(ContentType.Application.Json)
                builder.setBody(request)
                HttpStatement(builder, api.http).execute()
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                // Any other failure while sending means the server could not be reached
                throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
            }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The body is parsed but its content is not used; if parsing fails, run shows the
            // generic error and method stays as it was.
            response.body<SentResponse>()
            // Switching to "email" changes the hint, keeps the six-digit rule and relabels the
            // send button as "Neuen Code schicken".
            method = "email"
            code = ""
            // The ten-minute validity in this text is fixed here and is not read from the server
            // answer.
            topMessage = "Wir haben dir einen Code an ${email.trim()} geschickt. Er gilt 10 Minuten."
        }
    }

    // Submits the two-factor setup form: reads the form state, posts the setup request, and either
    // reports the server's error or signs the user in.
    fun submitSetup() = run {
        // Without a stored setup answer the block returns at once; run's finally still resets
        // loading.
        val info = loginResponse ?: return@run
        val api = app.api
        val request = TotpSetupRequest(
            info.setupToken!!, email.trim(), password, code.trim(),
        )
        // Only a failure to reach the server is mapped to the connection message.
        val httpResponse = try {
            // preparePost builds the statement and execute sends it, so the try covers only the
            // transport.
            api.http.preparePost(api.baseUrl + "/api/auth/totp-setup") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.execute()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
        }
        if (!httpResponse.status.isSuccess()) {
            throw ApiException(httpResponse.status.value, api.errorText(httpResponse))
        }
        // The setup answer is passed to handle like a login answer, so its status decides whether
        // the user is signed in at once or sent to another step.
        val response = httpResponse.body<LoginResponse>()
        // Danach mit dem NAECHSTEN Code (aus der App) anmelden.
        topMessage = "Zwei-Faktor-Anmeldung eingerichtet. Bitte jetzt mit dem nächsten Code aus der App anmelden."
        // The notice is set before handle; if the status is "totp_required", handle switches to
        // CODE with an empty code, ready for the next app code.
        handle(response)
    }

    fun submitNewPassword() {
        run {
            val api = app.api
            // changeToken comes from the password_change_required answer; if it is null, this
            // throws and the generic error appears.
            val request = PasswordExpiredRequest(changeToken!!, newPassword)
            // Transport failures are reported as a generic connection error; cancellation passes through.
            val response = try {
                // Only the HTTP status is checked; the response body is never read.
                api.http.post("${api.baseUrl}/api/auth/password-expired") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                throw ApiException(0, "Keine Verbindung zum Server.")
            }
            if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
            // Both passwords are cleared and the user returns to the credentials form, so the new
            // password has to be typed again to log in. The e-mail stays filled in.
            password = ""
            newPassword = ""
            step = Step.CREDENTIALS
            topMessage = "Passwort geändert. Bitte mit dem neuen Passwort anmelden."
        }
    }


    // imePadding shrinks the box above the on-screen keyboard, so centred content moves up instead
    // of being covered.
    Box(
        Modifier.fillMaxSize().background(Background).imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 420dp and the column scrolls, so long steps such as SETUP fit on
        // small screens.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The "login_logo" slot is used, with 28sp text as the fallback.
            BrandLogo(
                Modifier.fillMaxWidth().heightIn(max = 140.dp),
                "login_logo",
                28.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The notice is shown above every step and stays until some action replaces or clears
            // it.
            topMessage?.let { Text(it, color = TextMuted) }

            when (step) {
                Step.CREDENTIALS -> {
                    Text("Anmelden", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    OutlinedTextField(email, { email = it }, label = { Text("E-Mail") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
                    // The keyboard's Go action skips the button's enabled rule, so it only checks
                    // loading; submitCredentials then checks the e-mail.
                    PasswordField(password, { password = it }, "Passwort",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { if (!loading) submitCredentials() }))
                    // Enabled only when both fields contain text and no request is running.
                    Button(onClick = { submitCredentials() },
                        enabled = !loading && email.isNotBlank() && password.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Anmelden") }
                    // The e-mail is checked with the same pattern as submitCredentials before
                    // anything is sent.
                    TextButton(onClick = {
                        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.trim())) {
                            errorText = "Für „Passwort vergessen“ zuerst deine E-Mail-Adresse eingeben."
                        } else run {
                            // This is the local run, so loading and error handling apply. The
                            // neutral notice is set only after requestPasswordReset returns
                            // without throwing.
                            requestPasswordReset(app, email.trim())
                            topMessage = "Wenn die Adresse bekannt ist, kommt gleich eine E-Mail."
                        }
                    }) { Text("Passwort vergessen?") }
                    // The list of other accounts is shown only when savedAccounts is not empty.
                    if (app.savedAccounts.isNotEmpty()) {
                        Text("Oder wechseln zu", style = MaterialTheme.typography.labelMedium,
                            color = TextMuted)
                        SavedAccountList(app)
                    }
                    TextButton(onClick = { showServer = !showServer }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Dns, contentDescription = null, tint = accent,
                                modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            // The arrow shows whether the server field is open; the label shows
                            // the active baseUrl, not the text being edited.
                            Text(
                                if (showServer) "Server: ${app.api.baseUrl} ▲" else "Server: ${app.api.baseUrl} ▼",
                                color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    if (showServer) {
                        // Edits change only serverUrl; the address is applied on the next
                        // credentials submit.
                        OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text("Server") },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                    }
                }

                Step.CODE -> {
                    Text("Code eingeben", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    val hint = when (method) {
                        "email" -> "Den 6-stelligen Code aus der E-Mail eingeben."
                        "recovery" -> "Einen deiner Wiederherstellungscodes eingeben (z. B. ABCD-EFGH-JKLM). Jeder gilt nur einmal."
                        else -> "Den 6-stelligen Code aus deiner Authenticator-App eingeben."
                    }
                    Text(hint, color = TextMuted)
                    // A recovery code is valid with exactly 12 letters or digits, with dashes
                    // ignored: "ABCD-EFGH-JKLM" counts 12. Other methods need six characters, and
                    // CodeField lets only digits through.
                    val codeValid = if (method == "recovery") code.count { it.isLetterOrDigit() } == 12
                    else code.length == 6
                    if (method == "recovery") {
                        // Input is upper-cased, reduced to letters, digits and dashes, and cut to
                        // 14 characters, which is 12 symbols plus two dashes.
                        OutlinedTextField(code,
                            { code = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' }.take(14) },
                            label = { Text("Wiederherstellungscode") },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { if (codeValid && !loading) submitCode() }))
                    } else {
                        CodeField(code, { code = it }, onSubmit = { if (!loading) submitCode() })
                    }
                    Button(onClick = { submitCode() }, enabled = !loading && codeValid,
                        modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Anmelden") }
                    if (method != "totp") {
                        // Goes back to authenticator codes and clears the code and the e-mail
                        // notice.
                        TextButton(onClick = { method = "totp"; code = ""; topMessage = null }) {
                            Text("Andere Methode")
                        }
                    }
                    // Works in any method; on success it switches method to "email".
                    TextButton(onClick = { sendEmailCode() }, enabled = !loading) {
                        Text(if (method == "email") "Neuen Code schicken" else "Code per E-Mail schicken")
                    }
                    if (method != "recovery") {
                        TextButton(onClick = { method = "recovery"; code = ""; topMessage = null }) {
                            Text("Wiederherstellungscode verwenden")
                        }
                    }
                    // Returns to credentials with the e-mail and password kept, and resets the
                    // method to "totp".
                    TextButton(onClick = { step = Step.CREDENTIALS; topMessage = null; method = "totp" }) { Text("Zurück") }
                }

                Step.SETUP -> {
                    // Safe while handle sets loginResponse before switching to SETUP, and this is
                    // the only way to reach SETUP.
                    val r = loginResponse!!
                    Text("Zwei-Faktor-Anmeldung einrichten",
                        style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "Beltevia Media braucht einen Code aus einer Authenticator-App " +
                            "(z. B. Google Authenticator, Aegis). Auf einem anderen Gerät den QR-Code scannen – " +
                            "oder hier direkt in der App öffnen bzw. den Schlüssel eintragen.",
                        color = TextMuted,
                    )
                    r.qrCodePngBase64?.let { b64 ->
                        val bmp = remember(b64) { runCatching { Base64.decode(b64).decodeToImageBitmap() }.getOrNull() }
                        if (bmp != null) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Image(bmp, "QR-Code", Modifier.size(200.dp).background(Color.White).padding(8.dp))
                            }
                        }
                    }
                    r.provisioningUri?.let { uri ->
                        NOutlinedButton(onClick = { openExternalUrl(uri) }, modifier = Modifier.fillMaxWidth()) {
                            Text("In Authenticator-App öffnen")
                        }
                    }
                    r.secret?.let { secret ->
                        Text("Schlüssel: " + secret.chunked(4).joinToString(" "),
                            style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = { copyToClipboard(secret) }) { Text("Kopieren") }
                    }
                    CodeField(code, { code = it },
                        onSubmit = { if (!loading) submitSetup() })
                    // The setup code must be exactly six digits, the most CodeField allows.
                    Button(onClick = { submitSetup() }, enabled = !loading && code.length == 6,
                        modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Anmelden") }
                }

                Step.NEW_PASSWORD -> {
                    Text("Neues Passwort", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Dein Passwort entspricht nicht mehr der Regel. Neues Passwort: mindestens 8 Zeichen " +
                        "mit Großbuchstabe, Zahl und Sonderzeichen.", color = TextMuted)
                    PasswordField(newPassword, { newPassword = it }, "Neues Passwort")
                    // Only the 8-character minimum is checked here; if the server rejects the
                    // password, its error text appears in errorText.
                    Button(onClick = { submitNewPassword() }, enabled = !loading && newPassword.length >= 8,
                        modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Speichern") }
                }
            }

            // The spinner and the error below it are drawn after the step content, so they appear
            // the same way in every step.
            if (loading) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun ServerToggleLabel(app: AppState, serverExpanded: MutableState<Boolean>) {
    Text(
        if (serverExpanded.value) "Server ausblenden"
        else "Server: ${app.api.baseUrl.removePrefix("https://")}",
        color = textMuted,
    )
}

/**
 * Shared by the CODE and SETUP steps for six-digit codes.
 */
@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, onSubmit: () -> Unit) {
    // onChange receives only the digits, at most six, so pasting "12 34-56 7" gives "123456".
    OutlinedTextField(
        value = value,
        // Only digits are accepted, at most six of them.
        onValueChange = { onChange(it.filter(Char::isDigit).take(6)) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("Code") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = { if (value.length == 6) onSubmit() },
        ),
        singleLine = true,
    )
}

/** Passwortfeld; das Auge schaltet zwischen verdeckt und lesbar um. */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Each field instance keeps its own visibility flag, starting hidden.
    var showPassword by remember { mutableStateOf(false) }
    OutlinedTextField(
        value, onValueChange, label = { Text(label) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { showPassword = !showPassword }) {
                Icon(if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (showPassword) "Passwort verbergen" else "Passwort anzeigen")
            }
        },
        keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
    )
}

/**
 * Logo aus dem Branding-Slot [brandingKey] (vom Admin hochgeladen, ohne Anmeldung lesbar);
 * ist keins gesetzt oder der Server nicht erreichbar, steht der Name als Schriftzug da.
 */
@Composable
fun BrandLogo(modifier: Modifier, brandingKey: String, fallbackSize: TextUnit) {
    // AppState comes from the LocalApp composition local, so the caller passes only layout and
    // slot data.
    val app = LocalApp.current
    var url by remember { mutableStateOf<String?>(null) }
    // Keyed on brandingKey only: the logo is fetched again when the slot changes, not when baseUrl
    // changes.
    LaunchedEffect(brandingKey) {
        // GET /api/branding → {slot: url | null}; JSON null and "null" both count as unset.
        url = runCatching {
            val r = app.api.http.get(app.api.baseUrl + "/api/branding")
            if (!r.status.isSuccess()) null
            else (app.api.json.parseToJsonElement(r.bodyAsText()).jsonObject[brandingKey] as? JsonPrimitive)
                ?.content?.takeIf { it != "null" }
        }.getOrNull()
    }
    // The state is copied to a local val so the null check can smart-cast.
    val logo = url
    if (logo != null) {
        NetImage(logo, modifier, ContentScale.Fit)
    } else {
        Text("Beltevia Media", modifier, color = accent, fontSize = fallbackSize, fontWeight = FontWeight.Bold)
    }
}

/**
 * Ready-made label slots: the RowScope lambdas fit button content, and the plain lambdas fit
 * text-field label parameters.
 */
internal object LoginScreenLabels {
    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Weiter",
        )
    }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Anmelden",
        )
    }

    /**
     * Shown in the muted text colour, like backLabel.
     */
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Passwort vergessen?",
            color = textMuted,
        )
    }

    internal val authenticatorCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Code aus der Authenticator-App",
        )
    }

    internal val useRecoveryCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Wiederherstellungscode verwenden",
        )
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Zurück",
            color = textMuted,
        )
    }

    internal val openInAuthenticatorLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "In Authenticator-App öffnen",
        )
    }

    internal val copyKeyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Schlüssel kopieren",
        )
    }

    internal val setUpLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Einrichten",
        )
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Speichern",
        )
    }

    /**
     * Plain composable lambdas, without RowScope, as used by OutlinedTextField labels.
     */
    internal val emailLabel: @Composable () -> Unit = {
        Text(
            text = "E-Mail-Adresse",
        )
    }

    internal val serverAddressLabel: @Composable () -> Unit = {
        Text(
            text = "Server-Adresse",
        )
    }

    internal val recoveryCodeLabel: @Composable () -> Unit = {
        Text(
            text = "Wiederherstellungscode",
        )
    }

    internal val codeLabel: @Composable () -> Unit = {
        Text(
            text = "Code",
        )
    }
}
