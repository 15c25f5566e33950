/*
 * Builds the settings screens for choosing an accent color and for switching between accounts
 * saved on this device. ThemeSection applies a tapped color to ThemeState right away, then passes
 * the key, the previous theme and its error state to a save job that runs in a coroutine.
 * SavedAccountList switches accounts through switchTo, opening a four-digit PIN dialog first when
 * an account has a PIN. AccountSwitchSection combines that list with adding an account, setting or
 * removing the switch PIN, and logging out, running each action in a coroutine tied to the
 * composition.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.SavedAccount
import de.beltevia.media.THEMES
import de.beltevia.media.TextMuted
import de.beltevia.media.ThemeState
import de.beltevia.media.addAccount
import de.beltevia.media.savedAccounts
import de.beltevia.media.switchTo
import de.beltevia.media.textMuted
import de.beltevia.media.themeColor
import de.beltevia.media.api.ApiException

import java.util.Locale

import kotlinx.coroutines.launch

/// Auswahl der Akzentfarbe: wird sofort lokal gesetzt und dann gespeichert.
@Composable
fun ThemeSection() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState rather than only a delegate so the save job can write an error into
    // it; the delegate below only reads it.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Falls back to "rot" when there is no signed-in user or no stored theme, so exactly one
    // swatch still shows as selected.
    val current = app.me?.theme ?: "rot"
    Text("Farbdesign", fontWeight = FontWeight.Bold)
    Text(
        "Akzentfarbe für Knöpfe, Haken, Fortschritt und Markierungen – gilt auf allen deinen Geräten.",
        color = TextMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each THEMES entry is destructured in order as key, label and color; only the key is
        // compared against the stored theme.
        THEMES.forEach { (key, label, color) ->
            val selected = current == key
            Column(
                Modifier
                    .width(76.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.5.dp, if (selected) color else Color(0x22FFFFFF), RoundedCornerShape(12.dp))
                    .clickable {
                        // The old theme is read before the accent changes, so the save job receives
                        // the value that was active before this tap.
                        val previous = app.me?.theme
                        // Only the local accent changes here; app.me?.theme is left alone, so the
                        // selected border follows the stored theme, not this tap.
                        ThemeState.accent = color
                        scope.launch { ThemePreferenceJob(app, key, previous, errorState)() }
                    }
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(color)
                )
                Text(
                    label,
                    color = if (selected) Color.White else TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
    // Shows whatever message the save job stored; nothing in this composable clears it.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/// Runder Farbpunkt mit dem ersten Buchstaben des Kontonamens.
@Composable
private fun AccountDot(name: String, color: Color) {
    Box(
        Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // Trims leading spaces and uppercases only the first character with Locale.ROOT, so the
        // result does not depend on the device language; "  anna" shows "A", and a blank name
        // shows nothing.
        Text(
            name.trim().take(1).uppercase(Locale.ROOT),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

/// Gesicherte Konten auf diesem Gerät: ein Tippen wechselt zum gewählten
/// Konto – mit PIN erst nach der Abfrage der vier Ziffern.
@Composable
fun SavedAccountList(app: AppState, onChanged: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // Snapshot of the saved accounts taken on first composition; later changes to
    // app.savedAccounts appear here only after a removal from this list reassigns it.
    var saved by remember { mutableStateOf(app.savedAccounts) }
    var pinFor by remember { mutableStateOf<SavedAccount?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // On success the PIN dialog closes; on ApiException the message is kept and the dialog stays
    // open. Other exceptions are not caught here.
    fun go(a: SavedAccount, pin: String?) {
        scope.launch {
            try {
                app.switchTo(a, pin)
                pinFor = null
            } catch (e: ApiException) {
                error = e.message
            }
        }
    }

    saved.forEach { sa ->
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    // Clears the last failure so an old message does not show next to a new
                    // attempt.
                    error = null
                    if (sa.hasPin) pinFor = sa
                    else go(sa, null)
                }
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses the display name when present and the email otherwise, for both the dot letter
            // and the title.
            AccountDot(sa.displayName ?: sa.email, themeColor(sa.theme))
            Column(modifier = Modifier.weight(1f)) {
                Text(sa.displayName ?: sa.email)
                Text(
                    if (sa.hasPin) "🔒 mit PIN" else sa.email,
                    color = TextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The entry is removed locally and shown as gone before the logout job runs;
            // runCatching swallows any failure of that job, and onChanged fires without waiting
            // for it.
            TextButton(onClick = {
                app.savedAccounts = app.savedAccounts.filterNot { it.id == sa.id }
                saved = app.savedAccounts
                scope.launch { runCatching { LogoutJob(app, sa)() } }
                onChanged()
            }) { Text("Entfernen", color = TextMuted) }
        }
    }
    // While the PIN dialog is open the error shows inside the dialog instead, so it never appears
    // twice.
    if (pinFor == null) error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    pinFor?.let { sa ->
        var pin by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pinFor = null },
            title = { Text("PIN für ${sa.displayName ?: sa.email}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it.filter(Char::isDigit).take(4) },
                        label = { Text("PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    // A wrong PIN leaves the dialog open with the message under the field; the
                    // entered digits are kept.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = pin.length == 4,
                    onClick = { go(sa, pin) },
                ) { Text("Wechseln") }
            },
            dismissButton = { TextButton(onClick = { pinFor = null }) { Text("Abbrechen") } },
        )
    }
}

/// Bereich „Benutzerwechsel": gesicherte Konten, Konto hinzufügen,
/// Wechsel-PIN und Abmelden des aktiven Kontos.
@Composable
fun AccountSwitchSection(onLoggedOut: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    Text("Benutzerwechsel", fontWeight = FontWeight.Bold)
    Text(
        "Mehrere Konten auf einem Gerät: jedes meldet sich einmal an, danach wechselst du hier ohne Passwort und Code. Mit einer PIN fragt der Wechsel zu deinem Konto erst die 4 Ziffern ab.",
        color = TextMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Called without onChanged, so removals here only update the list's own state.
    SavedAccountList(app)
    NOutlinedButton(onClick = { app.addAccount() }, modifier = Modifier.fillMaxWidth()) {
        Text("Konto hinzufügen → Anmelden")
    }

    // PIN für den Benutzerwechsel zu diesem Konto.
    val switchPinState = remember { mutableStateOf("") }
    var switchPin by switchPinState
    val pinMsgState = remember { mutableStateOf<String?>(null) }
    val pinMsg by pinMsgState
    // True only when a user is loaded and the flag is set; with no user the screen offers
    // "Setzen".
    val hasPin = app.me?.hasSwitchPin == true
    Text(
        if (hasPin) "Für dein Konto ist eine PIN gesetzt." else "Für dein Konto ist keine PIN gesetzt.",
        color = TextMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = switchPin,
            onValueChange = { switchPin = it.filter(Char::isDigit).take(4) },
            modifier = Modifier.width(140.dp),
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // Setting or changing requires exactly four digits. The field is cleared once it is saved.
        NOutlinedButton(
            onClick = { scope.launch { saveSwitchPin(app, switchPinState, pinMsgState) } },
            enabled = switchPin.length == 4,
        ) { Text(if (hasPin) "Ändern" else "Setzen") }
        // Removal is offered only when the loaded user already has a PIN; it does not need the
        // field to be filled.
        if (hasPin) TextButton(onClick = { scope.launch { removeSwitchPin(app, pinMsgState) } }) { Text("Entfernen") }
    }
    // Shown in the muted color for both success and failure messages.
    pinMsg?.let { Text(it, color = TextMuted) }

    // Aktives Konto abmelden.
    Button(
        onClick = { scope.launch { logoutAccount(app, onLoggedOut) } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    ) { Text("Abmelden") }
}

/**
 * Button content slot with a RowScope receiver; uses textMuted, whereas the rest of this file uses
 * TextMuted.
 */
val removeButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Entfernen", color = textMuted) }

val cancelButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Abbrechen") }

/**
 * Plain lambda without RowScope, so it fits a label slot such as a text field's, not button
 * content.
 */
val newPinLabel: @Composable (() -> Unit) =
    { Text("Neue PIN") }

val removeEntryLabel: @Composable (RowScope.() -> Unit) =
    { Text("Entfernen") }

/**
 * Same text as the confirm button of the PIN dialog, as a RowScope slot.
 */
val switchButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Wechseln") }

val logoutButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Abmelden") }

/**
 * Button content slot for adding another account.
 */
val addAccountButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("＋ Weiteres Konto hinzufügen") }

/**
 * Plain lambda for a label or hint slot describing the four-digit PIN.
 */
val digitsHint: @Composable (() -> Unit) =
    { Text("4 Ziffern") }
