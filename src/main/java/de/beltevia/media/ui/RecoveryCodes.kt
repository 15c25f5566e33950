package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.copyToClipboard
import de.beltevia.media.textMuted
import de.beltevia.media.api.ApiException
import kotlinx.coroutines.launch

/** Recovery-Codes-Dialog: „Fertig“. */
private val recoveryCodesDone: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Fertig") }

/** „Aktueller Code aus der Authenticator-App“ */
private val recoveryCodesCurrentCode: @androidx.compose.runtime.Composable () -> Unit = { Text("Aktueller Code aus der Authenticator-App") }

/** Recovery-Codes-Dialog: „Bestätigen“. */
private val recoveryCodesConfirm: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Bestätigen") }

/** Recovery-Codes-Dialog: „Abbrechen“. */
private val recoveryCodesCancel: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Abbrechen") }

/**
 * Einmal-Wiederherstellungscodes für den Fall, dass die Authenticator-App nicht zur Hand ist. Das
 * Erzeugen neuer Codes ersetzt die alten und erfordert zur Sicherung einen aktuellen 2FA-Code.
 */
@Composable
fun RecoveryCodesSection() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<RecoveryStatus?>(null) }
    var asking by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // Nach dem Erzeugen: die Klartext-Codes — nur jetzt einsehbar, danach nicht mehr.
    var codes by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    // Runs once when the section enters composition. Until it finishes, or if it fails, status
    // stays null.
    LaunchedEffect(Unit) { status = loadRecoveryStatus(app) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Wiederherstellungscodes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Für den Notfall, wenn die Authenticator-App nicht zur Hand ist: bei der Anmeldung „Wiederherstellungscode " +
                "verwenden“. Alternativ schickt dir Lumora Studio einen Code per E-Mail.",
            color = textMuted,
        )

        // Copied into a local because the delegated state property can't be smart-cast to
        // non-null.
        val created = codes
        if (created != null) {
            Text("Jetzt sichern – die Codes werden nur dieses eine Mal angezeigt. Die alten gelten nicht mehr.", fontWeight = FontWeight.SemiBold)
            created.forEachIndexed { i, c -> Text("${i + 1}. $c", fontFamily = FontFamily.Monospace) }

            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    copyToClipboard("Lumora Studio – Wiederherstellungscodes\n\n" + created.joinToString("\n"))
                    copied = true
                }) { Text(if (copied) "Kopiert ✓" else "Kopieren") }
                // Dropping the list discards the plaintext codes for good. Resetting copied makes
                // a later batch start at "Kopieren".
                TextButton(onClick = {
                    codes = null
                    copied = false
                }) { Text("Ich habe sie gesichert") }
            }
        } else {
            // A null status shows no count line, and the button reads as if no codes exist.
            status?.let { s ->
                Text(if (s.remaining > 0) "Noch ${s.remaining} von 10 Codes übrig." else "Noch keine Codes erzeugt.")
            }
            if (!asking) {
                Button(onClick = {
                    asking = true
                    error = null
                }) { Text(if ((status?.remaining ?: 0) > 0) "Neue Codes erzeugen" else "Codes erzeugen") }
            } else {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("6-stelliger Code der Authenticator-App zur Sicherung") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only when not busy and exactly six digits are entered.
                    Button(
                        onClick = {
                            busy = true
                            error = null
                            scope.launch {
                                try {
                                    val created: RecoveryCodesOut = app.api.post(
                                        "/api/auth/recovery-codes",
                                        RecoveryCreate(code),
                                    )
                                    // Setting codes switches the section to the one-time display
                                    // branch on the next recomposition.
                                    codes = created.codes
                                    asking = false
                                    code = ""
                                    // Reloaded after creating so the count reflects the new batch.
                                    // A failed reload leaves status null.
                                    status = loadRecoveryStatus(app)
                                } catch (e: ApiException) {
                                    // Only ApiException is shown here. The entered code is kept so
                                    // the user can correct it and retry.
                                    error = e.message
                                } finally {
                                    // Runs even when the request throws something other than
                                    // ApiException, so the button never stays disabled.
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy && code.length == 6,
                    ) { Text("Erzeugen") }
                    TextButton(onClick = {
                        asking = false
                        code = ""
                        error = null
                    }) { Text("Abbrechen") }
                }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Any failure becomes null instead of an error message.
 */
private suspend fun loadRecoveryStatus(app: AppState): RecoveryStatus? =
    runCatching { app.api.get<RecoveryStatus>("/api/auth/recovery-codes") }.getOrNull()
