package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

// Admin controls of a suggestion: status picker, reply field, mail notification,
// save and delete actions with a delete confirmation.
@Composable
private fun AdminSuggestionBox(s: Suggestion, statuses: List<SuggestionOption>, onSaved: (Suggestion) -> Unit, onDeleted: () -> Unit) {
    val app = localApp.current
    val scope = rememberCoroutineScope()
    // Keyed on id and stored status, so the picker resets when another suggestion or a newly saved
    // status arrives.
    var status by remember(s.id, s.status) { mutableStateOf(s.status) }
    var adminReply by remember(s.id, s.adminReply) { mutableStateOf(s.adminReply ?: "") }
    // Not keyed, so the notify choice carries over between suggestions.
    var notify by remember { mutableStateOf(true) }
    var menuOpen by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text("Admin", color = textMuted, fontWeight = FontWeight.Bold)
        Box(contentAlignment = Alignment.TopStart) {
            NOutlinedButton(onClick = { menuOpen = true }) {
                // Falls back to the raw status id when no option matches.
                val cur = statuses.firstOrNull { it.id == status }?.label ?: status
                Text("Status: $cur")
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                statuses.forEach { st -> DropdownMenuItem(text = { Text(st.label) }, onClick = { status = st.id; menuOpen = false }) }
            }
        }
        OutlinedTextField(value = adminReply, onValueChange = { adminReply = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Antwort (wird für den Einreicher freigegeben, erscheint gleichzeitig im Feed)") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = notify, onCheckedChange = { notify = it })
            Text("Einreicher per Mail informieren", style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Whitespace-only edits to the reply do not enable saving, since the trimmed text is
            // compared with the stored reply.
            val canSave = status != s.status || adminReply.trim() != (s.adminReply ?: "")
            Button(onClick = {
                scope.launch {
                    // On a failed save onSaved is skipped and the message is shown below the
                    // buttons.
                    try {
                        var r = app.api.setSuggestionStatus(s.id, status, adminReply)
                        // Mail notification is sent only when the status changed and the box is
                        // ticked. Its failure is ignored so the already saved change still reaches
                        // onSaved, and a null result keeps the save response.
                        if (status != s.status && notify) {
                            try { r = app.api.markSuggestionNotified(s.id) ?: r } catch (_: Exception) {}
                        }
                        onSaved(r)
                    } catch (e: Exception) { error = e.message ?: "Speichern fehlgeschlagen" }
                }
            }, enabled = canSave) { Text("Speichern") }
            NOutlinedButton(onClick = { showDelete = true }) { Text("Löschen") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    if (showDelete) ConfirmDialog("Vorschlag \u201e${s.title}\u201c löschen?", "Wird endgültig gelöscht.", "Löschen", { showDelete = false }, {
        showDelete = false
        scope.launch {
            // onDeleted runs only after a successful delete; failures leave the screen unchanged
            // without a message.
            try { app.api.deleteSuggestion(s.id); onDeleted() } catch (_: Exception) {}
        }
    })
}
