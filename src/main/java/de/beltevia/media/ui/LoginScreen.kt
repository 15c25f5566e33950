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

@OptIn(ExperimentalEncodingApi::class)
@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(Step.CREDENTIALS) }
    // Prefilled from the last stored address, or empty if none is stored.
    var email by remember { mutableStateOf(app.store.get("last_email") ?: "") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Also selects the hint, the input field and the validity rule in the CODE step.
    var method by remember { mutableStateOf("totp") } // 'totp' | 'email' | 'recovery'
    var newPassword by remember { mutableStateOf("") }
    // Starts from the current base URL. Edits stay in this state only.
    var serverUrl by remember { mutableStateOf(app.api.baseUrl) }
    var showServer by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Starts with the session-ended message so it shows on arrival. It is read only once, when
    // first composed, so later changes to sessionEnded are not picked up here.
    var errorText by remember { mutableStateOf<String?>(app.api.sessionEnded.value) }
    var topMessage by remember { mutableStateOf<String?>(null) }
    var loginResponse by remember { mutableStateOf<LoginResponse?>(null) }
    var newPasswordError by remember { mutableStateOf<String?>(null) }


    // imePadding shrinks the area above the keyboard so that the scrolling column keeps the
    // focused field reachable.
    Box(
        Modifier.fillMaxSize().background(Background).imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the form at 420 dp on wide screens but fills narrower ones. Padding comes after the
        // scroll, so it scrolls with the content.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BrandLogo(
                Modifier.fillMaxWidth().heightIn(max = 140.dp),
                "login_logo",
                28.sp,
            )
            Spacer(Modifier.height(8.dp))
            topMessage?.let { Text(it, color = TextMuted) }

            when (step) {
                Step.CREDENTIALS -> {
                    Text("Anmelden", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    OutlinedTextField(email, { email = it }, label = { Text("E-Mail") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
                    PasswordField(password, { password = it }, "Passwort",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { if (!loading) submitCredentials() }))
                    Button(onClick = { submitCredentials() },
                        enabled = !loading && email.isNotBlank() && password.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Anmelden") }
                    TextButton(onClick = {
                        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.trim())) {
                            errorText = "Für „Passwort vergessen“ zuerst deine E-Mail-Adresse eingeben."
                        } else run {
                            app.api.forgotPassword(email.trim())
                            // The text is the same whether or not the address exists, so the
                            // screen reveals nothing about known accounts.
                            topMessage = "Wenn die Adresse bekannt ist, kommt gleich eine E-Mail."
                        }
                    }) { Text("Passwort vergessen?") }
                    if (app.savedAccounts.isNotEmpty()) {
                        Text("Oder wechseln zu", style = MaterialTheme.typography.labelMedium,
                            color = TextMuted)
                        SavedAccountList(app)
                    }
                    TextButton(onClick = { showServer = !showServer }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(AppIcons.Server, contentDescription = null, tint = GlassAccent,
                                modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                if (showServer) "Server: ${app.api.baseUrl} ▲" else "Server: ${app.api.baseUrl} ▼",
                                color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    if (showServer) {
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
                    // Recovery codes are checked by their letters and digits only, so
                    // "ABCD-EFGH-JKLM" counts 12 and is valid with or without hyphens. The other
                    // methods need exactly 6 characters.
                    val codeValid = if (method == "recovery") code.count { it.isLetterOrDigit() } == 12
                    else code.length == 6
                    if (method == "recovery") {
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
                        // Switching method clears the code, so a code typed for one method is
                        // never sent under another.
                        TextButton(onClick = { method = "totp"; code = ""; topMessage = null }) {
                            Text("Andere Methode")
                        }
                    }
                    TextButton(onClick = { sendEmailCode() }, enabled = !loading) {
                        Text(if (method == "email") "Neuen Code schicken" else "Code per E-Mail schicken")
                    }
                    if (method != "recovery") {
                        TextButton(onClick = { method = "recovery"; code = ""; topMessage = null }) {
                            Text("Wiederherstellungscode verwenden")
                        }
                    }
                    // Going back resets the method, so the next CODE step starts with the
                    // authenticator prompt.
                    TextButton(onClick = { step = Step.CREDENTIALS; topMessage = null; method = "totp" }) { Text("Zurück") }
                }

                Step.SETUP -> {
                    // SETUP relies on loginResponse being set before the step switches here. If it
                    // is null, this throws.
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
                                // The white fill and 8 dp padding keep a light border around the
                                // code on the dark background.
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
                    // Setup always confirms with a 6-character authenticator code, whatever method
                    // was chosen.
                    Button(onClick = { submitSetup() }, enabled = !loading && code.length == 6,
                        modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Anmelden") }
                }

                Step.NEW_PASSWORD -> {
                    Text("Neues Passwort", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Dein Passwort entspricht nicht mehr der Regel. Neues Passwort: mindestens 8 Zeichen " +
                        "mit Großbuchstabe, Zahl und Sonderzeichen.", color = TextMuted)
                    PasswordField(newPassword, { newPassword = it }, "Neues Passwort")
                    // Only the 8-character minimum gates the button. The other rules in the hint
                    // are not checked on this screen.
                    Button(onClick = { submitNewPassword() }, enabled = !loading && newPassword.length >= 8,
                        modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Speichern") }
                }
            }

            if (loading) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
