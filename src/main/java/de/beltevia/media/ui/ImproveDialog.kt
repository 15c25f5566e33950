/*
 * Shows a dialog where the user picks improvement requests for a video or series and posts them to
 * the server. When the dialog opens, a LaunchedEffect loads the keys that already have open
 * requests and locks them. The user toggles the other keys into a set and may add a note. The
 * confirm button then sends the selection as an ImproveCreate. The busy, error and done flags
 * decide what appears: busy blocks closing and resubmitting while the post runs, and done replaces
 * the form with a thank-you text.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp

import de.beltevia.media.textMuted
import de.beltevia.media.api.ApiException

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

// Auswählbare Verbesserungen: Schlüssel für den Server und Anzeigetext
private val IMPROVEMENTS = listOf(
    "untertitel_de" to "Deutsche Untertitel",
    "untertitel_andere" to "Untertitel in anderer Sprache",
    "ton_de" to "Deutsche Tonspur",
    "ton_original" to "Originalton",
    "qualitaet" to "Bessere Bildqualität",
    "ton_qualitaet" to "Besserer Ton (z. B. 5.1)",
    "fehler" to "Datei fehlerhaft (Ruckeln, Tonversatz, Abbruch)",
    "folgen" to "Fehlende Folgen",
    "sonstiges" to "Sonstiges",
)

/**
 * Either videoId or seriesId names the target. The open-request lookup uses only videoId when it
 * is non-null, while the post sends both ids as given.
 */
@Composable
fun ImproveDialog(videoId: String?, seriesId: String?, title: String, onClose: () -> Unit) {
    val app = localApp.current
    val scope = rememberCoroutineScope()
    // chosen holds the keys the user ticked and is the only set that gets sent; taken holds keys
    // that are already requested and are shown as locked.
    var chosen by remember { mutableStateOf(setOf<String>()) }
    var taken by remember { mutableStateOf(setOf<String>()) }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }

    // The effect is keyed on both ids, so the lookup runs again if either changes. runCatching
    // turns any failure, including a non-success status, into an empty list, which leaves every
    // entry unlocked.
    LaunchedEffect(videoId, seriesId) {
        // Bereits offene Anfragen laden, um deren Einträge zu sperren; bei Fehlern bleibt die Liste leer
        taken = runCatching {
            val api = app.api
            val param = if (videoId != null) "video_id" to videoId else "series_id" to seriesId
            val r = api.send(HttpMethod.Get, "/api/wishes/improve/open") {
                parameter(param.first, param.second)
            }
            if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
            r.body<List<String>>()
        }.getOrDefault(emptyList()).toSet()
    }
    // "folgen" nur anbieten, wenn eine Serie angegeben ist
    val items = IMPROVEMENTS.filter { (key, _) -> key != "folgen" || seriesId != null }
    // Ticking "sonstiges" makes a note mandatory: a note of only spaces counts as blank and keeps
    // the submit button disabled.
    val needsNote = "sonstiges" in chosen && note.isBlank()
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text("Verbesserung vorschlagen") },
        text = {
            if (done) {
                Text("Danke! Deine Anfrage zu „$title“ ist eingegangen. Du siehst sie unter Anfragen → Meine Anfragen und bekommst eine Nachricht, sobald sie erledigt ist.")
            } else Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("„$title“ ist schon da – was fehlt oder sollte besser sein?", color = textMuted)
                items
                    .forEach { (key, label) ->
                        val open = key in taken
                        val text = if (open) "$label · schon angefragt" else label
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !open) {
                                chosen = if (key in chosen) chosen - key else chosen + key
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A taken key is drawn as checked even though it is not in chosen, so
                            // it is never submitted.
                            Checkbox(checked = key in chosen || open, onCheckedChange = { on ->
                                chosen = if (on) chosen + key else chosen - key
                            }, enabled = !open)
                            Text(text, color = if (open) textMuted else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                // Input is cut to 500 characters, so pasting 600 characters keeps only the first
                // 500.
                OutlinedTextField(note, { note = it.take(500) }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(if ("sonstiges" in chosen) "Was genau? (Pflicht)" else "Anmerkung (optional)") })
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (done) TextButton(onClose) { Text("Schließen") }
            else TextButton(
                enabled = !busy && chosen.isNotEmpty() && !needsNote,
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            val api = app.api
                            // The note is trimmed and sent as null when nothing remains. The
                            // improvements are sent in the set's iteration order.
                            val create = ImproveCreate(
                                video_id = videoId, series_id = seriesId,
                                improvements = chosen.toList(), note = note.trim().ifBlank { null }
                            )
                            val r = api.send(HttpMethod.Post, "/api/wishes/improve") {
                                contentType(ContentType.Application.Json)
                                setBody(create)
                            }
                            if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
                            // The response is read as JSON, but its content is not used; reaching
                            // the next line is what marks success.
                            r.body<JsonElement>()
                            done = true
                        } catch (e: ApiException) {
                            error = e.message
                        } finally {
                            // Running in finally re-enables the buttons and dismissal whether the
                            // post succeeded or failed.
                            busy = false
                        }
                    }
                }) { Text("Absenden") }
        },
        dismissButton = { if (!done) TextButton(enabled = !busy, onClick = onClose) { Text("Abbrechen") } },
    )
}
