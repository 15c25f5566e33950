package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.RandomRun
import de.beltevia.media.Screen
import de.beltevia.media.pickRandom
import de.beltevia.media.rememberRandom
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

/** Zufallsgenerator-Dialog: „Abspielen“. */
private val randomDialogPlay: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Abspielen") }

/** Zufallsgenerator-Dialog: „Abbrechen“. */
private val randomDialogCancel: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Abbrechen") }

/**
 * Zufallsfilm-Optionen.
 *
 * - Gesehenes überspringen: nur Filme, die noch nicht gesehen wurden.
 * - Am Stück: nach dem Film startet automatisch der nächste Zufallsfilm.
 */
@Composable
fun RandomDialog(
    libraryId: String?,
    scopeName: String,
    onDismiss: () -> Unit,
) {
    val app = localApp.current
    val scope = rememberCoroutineScope()

    // Defaults to the profile setting, and to true when there is no current user.
    val unwatched = remember { mutableStateOf(app.me?.randomSkipWatched ?: true) }
    val continuous = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Outside taps and back are ignored while a pick is running, so the running pick is not
    // abandoned halfway.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("🎲 Zufallsfilm – $scopeName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OptionRow(
                    checked = unwatched.value,
                    onChange = { unwatched.value = it },
                    label = "Gesehenes überspringen",
                    hint = "Nur Filme, die du noch nicht gesehen hast. " +
                        "Voreinstellung im Profil.",
                )
                OptionRow(
                    checked = continuous.value,
                    onChange = { continuous.value = it },
                    label = "Am Stück",
                    hint = "Nach dem Film startet automatisch der nächste " +
                        "Zufallsfilm – bis du es beendest.",
                )
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // Option values are captured once at click time. Toggling a checkbox
                        // afterwards does not change this run.
                        val run = RandomRun(
                            libraryId = libraryId,
                            unwatched = unwatched.value,
                            continuous = continuous.value,
                        )
                        try {
                            // Recent picks are passed only in continuous mode, capped at the 20
                            // newest entries. A single pick gets an empty list.
                            val recent =
                                if (continuous.value) app.randomHistory.take(20)
                                else emptyList()
                            // Any exception from picking or remembering counts as "nothing found".
                            // The message then depends only on the skip-watched option, not on the
                            // actual cause.
                            val item = app.pickRandom(run, recent)
                            // Vor dem Start merken.
                            app.rememberRandom(item.id)
                            // The dialog is closed before the player screen is pushed.
                            onDismiss()
                            app.nav.push(Screen.Player(item.id, run))
                        } catch (e: Exception) {
                            error.value =
                                if (unwatched.value) {
                                    "Kein ungesehener Film gefunden – " +
                                        "schalte „Gesehenes überspringen“ aus."
                                } else {
                                    "Kein Film gefunden."
                                }
                            // Busy is cleared only on failure, so the user can change options and
                            // retry. On success the dialog is already dismissed.
                            busy.value = false
                        }
                    }
                },
            ) { Text("Los!") }
        },
        dismissButton = {
            TextButton(
                enabled = !busy.value,
                onClick = onDismiss,
            ) { Text("Abbrechen") }
        }
    )
}

@Composable
fun OptionRow(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    label: String,
    hint: String,
) {
    // The whole row toggles via !checked, in addition to the checkbox itself.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Spacer(Modifier.width(6.dp))
        // The row aligns to the top, so this padding brings the label level with the checkbox.
        Column(Modifier.padding(top = 12.dp)) {
            Text(label)
            Text(hint, color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
