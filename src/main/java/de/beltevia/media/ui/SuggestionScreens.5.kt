package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * "feature" and "function" both map to the same label. Unknown keys are shown as their raw value.
 */
private val suggestionTypeLabel = mapOf(
    "feature" to "Neue Funktion",
    "function" to "Neue Funktion",
    "bug" to "Bug / Fehler",
    "other" to "Sonstiges",
)
private val suggestionStatusLabel = mapOf(
    "new" to "Neu",
    "reviewed" to "Geprüft",
    "in_progress" to "In Arbeit",
    "done" to "Erledigt",
)
/**
 * Sets the order of the status dropdown entries.
 */
private val suggestionStatuses = listOf("new", "reviewed", "in_progress", "done")

/**
 * OffsetDateTime.parse needs an offset in the string. Anything it cannot parse is shown as the raw
 * text instead of failing the row.
 */
private fun formatSuggestionDate(iso: String): String = try {
    OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
} catch (e: Exception) {
    iso
}

/** Anzeigename für Funktionsvorschläge – z. B. Vorname. E-Mail-Adresse bleibt privat. */
@Composable
fun DisplayNameEditor(
    compact: Boolean = false,
    onSaved: (String) -> Unit = {},
) {
    val app = localApp.current
    val scope = rememberCoroutineScope()
    var draft by remember { mutableStateOf(app.me?.displayName ?: "") }
    var message by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Anzeigename", fontWeight = FontWeight.Bold)
        if (!compact) {
            Text(
                "Sehen andere bei deinen Funktionsvorschlägen (z. B. dein Vorname). " +
                    "Deine E-Mail-Adresse sieht niemand.",
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it.take(40) },
            label = { Text("Anzeigename") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            enabled = draft.trim() != (app.me?.displayName ?: ""),
            onClick = {
                scope.launch {
                    message = runCatching {
                        val me = app.saveDisplayName(AppApi.CONFIGURED_ORIGIN, app.token, draft)
                        // The draft takes the server's value, which then equals app.me's name
                        // again and disables the button until the next edit.
                        draft = me.displayName ?: ""
                        onSaved(me.displayName ?: "")
                        "Anzeigename gespeichert."
                    }.getOrElse { it.message ?: "Speichern fehlgeschlagen." }
                }
            },
        ) { Text("Speichern") }
        message?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Verwaltung der Funktionsvorschläge konfigurierter Admins. */
@Composable
fun AdminSuggestionBox() {
    val app = localApp.current
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<Suggestion>>(emptyList()) }
    var expanded by remember { mutableStateOf<String?>(null) }
    var editStatus by remember { mutableStateOf<String?>(null) }
    var editNote by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // The list loads once, when this box enters composition. The old error is cleared before each
    // load.
    LaunchedEffect(Unit) {
        fun refresh() {
            scope.launch {
                error = null
                runCatching {
                    items = AppApi.listAllSuggestions(AppApi.CONFIGURED_ORIGIN, app.token)
                }.onFailure { error = it.message ?: "Vorschläge konnten nicht geladen werden." }
            }
        }
        refresh()
    }
    SectionCard("Funktionsvorschläge", "Von allen Nutzer:innen – nur für Admins") {
        error?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
        // Shown together with the error text when loading fails, since items stays empty.
        if (items.isEmpty()) {
            Text("Keine Vorschläge vorhanden.", color = textMuted)
        }
        items.forEach { s ->
            StatusRow {
                Column(modifier = Modifier.weight(1f)) {
                    Text("${suggestionTypeLabel[s.type] ?: s.type} · ${s.title}", fontWeight = FontWeight.Bold)
                    Text(
                        "${suggestionStatusLabel[s.status] ?: s.status} · ${formatSuggestionDate(s.createdAt)}" +
                            (s.author?.let { " · von ${it.displayName ?: it.email}" } ?: ""),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only one suggestion is open at a time. Opening one copies its status and note
                // into the shared edit state, so switching to another item discards unsaved edits.
                TextButton(onClick = {
                    if (expanded == s.id) {
                        expanded = null
                    } else {
                        expanded = s.id
                        editStatus = s.status
                        editNote = s.adminNote ?: ""
                    }
                }) { Text(if (expanded == s.id) "Schließen" else "Bearbeiten") }
            }
            if (expanded == s.id) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(vertical = 4.dp),
                ) {
                    Text(s.text, style = MaterialTheme.typography.bodySmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Keyed on the suggestion id, so the menu's open state is not carried over
                        // when another item is expanded.
                        var statusMenu by remember(s.id) { mutableStateOf(false) }
                        Box {
                            OutlinedButton(onClick = { statusMenu = true }) {
                                // A null status shows an empty label.
                                Text(suggestionStatusLabel[editStatus] ?: editStatus.orEmpty())
                            }
                            DropdownMenu(
                                expanded = statusMenu,
                                onDismissRequest = { statusMenu = false },
                            ) {
                                suggestionStatuses.forEach { st ->
                                    DropdownMenuItem(
                                        text = { Text(suggestionStatusLabel[st] ?: st) },
                                        onClick = {
                                            editStatus = st
                                            statusMenu = false
                                        },
                                    )
                                }
                            }
                        }
                        Button(onClick = {
                            scope.launch {
                                runCatching {
                                    val updated = AppApi.updateSuggestion(
                                        AppApi.CONFIGURED_ORIGIN,
                                        app.token,
                                        s.id,
                                        UpdateSuggestionRequest(
                                            status = editStatus,
                                            adminNote = editNote.trim(),
                                        ),
                                    )
                                    // Replaces the entry by id so the list order stays the same.
                                    // The editor closes and the error clears only after the server
                                    // accepts the update.
                                    items = items.map { if (it.id == updated.id) updated else it }
                                    expanded = null
                                    error = null
                                }.onFailure {
                                    error = it.message ?: "Speichern fehlgeschlagen."
                                }
                            }
                        }) { Text("Speichern") }
                        TextButton(onClick = {
                            scope.launch {
                                runCatching {
                                    AppApi.deleteSuggestion(AppApi.CONFIGURED_ORIGIN, app.token, s.id)
                                    // Removed locally only after the delete call returns without
                                    // throwing. On failure the item stays and the error is shown.
                                    items = items.filterNot { it.id == s.id }
                                    expanded = null
                                    error = null
                                }.onFailure {
                                    error = it.message ?: "Löschen fehlgeschlagen."
                                }
                            }
                        }) { Text("Löschen") }
                    }
                    OutlinedTextField(
                        value = editNote,
                        onValueChange = { editNote = it },
                        label = { Text("Notiz (optional)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
