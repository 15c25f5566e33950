/*
 * Two admin screens edit request settings through the admin wishes API. The limits screen loads
 * the default limits and the user list, keeps the three defaults as editable text and opens a
 * dialog for one user's own limits. Both loads are keyed on the counter `tick`, which is passed to
 * the save helpers, so changing it refetches both lists and the `remember(limits)` keys reset the
 * fields to the server's values. The Telegram screen loads its settings once and edits an on/off
 * switch and a template for each of two events. Saves and test messages run in coroutines, and
 * their status text goes into a shared `info` state.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.TelegramSettings
import de.beltevia.media.api.WishLimits
import de.beltevia.media.api.WishUser
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

// Verwalten → Grenzen & Statistik und Telegram-Vorlagen.

private val NUMBER = KeyboardOptions(keyboardType = KeyboardType.Number)

/** Standard-Grenzen für Anfragen und je Nutzer Grenzen, Kontingent und Zahl der Anfragen. */
@Composable
fun AdminRequestLimitsScreen() {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // Reload counter: both `rememberLoad` calls use it as their key, so any new value fetches
    // users and limits again. The dialog gets it too.
    val tick = remember { mutableStateOf(0) }
    // Status text shown beside the save button. Null shows nothing.
    val info = remember { mutableStateOf<String?>(null) }
    // A non-null user opens the dialog at the end of this screen. Closing the dialog sets this
    // back to null.
    val editUser = remember { mutableStateOf<WishUser?>(null) }
    // Loaded outside `LoadableContent`, so the limits section does not wait for it. While `data`
    // is null, `orEmpty()` gives an empty user list.
    val users = rememberLoad(tick.value) { app.api.get<List<WishUser>>("/api/admin/wishes/users") }
    LoadableContent(rememberLoad(tick.value) { app.api.get<WishLimits>("/api/admin/wishes/limits") }) { limits ->
        // Als Text, damit ein Feld auch leer sein kann; nach dem Neuladen wieder die Werte des Servers.
        val movie = remember(limits) { mutableStateOf(limits.movie.toString()) }
        val series = remember(limits) { mutableStateOf(limits.series.toString()) }
        val days = remember(limits) { mutableStateOf(limits.days.toString()) }
        val list = users.data.orEmpty()
        // One header item holds the default-limit fields and the heading. After it comes one row
        // per user in `list`.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            item {
                Column(Modifier.padding(horizontal = layout.sidePadding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Standard-Grenzen", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(movie.value, { movie.value = it }, Modifier.weight(1f), label = { Text("Filme") }, singleLine = true, keyboardOptions = NUMBER)
                        OutlinedTextField(series.value, { series.value = it }, Modifier.weight(1f), label = { Text("Serien") }, singleLine = true, keyboardOptions = NUMBER)
                        OutlinedTextField(days.value, { days.value = it }, Modifier.weight(1f), label = { Text("Zeitraum (Tage)") }, singleLine = true, keyboardOptions = NUMBER)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The saver is built from the current field states and called inside the
                        // launched coroutine, with that coroutine's scope as its argument.
                        Button(onClick = { scope.launch { WishLimitsSaver(app, movie, series, days, tick, info)(this) } }) { Text("Speichern") }
                        info.value?.let { Text(it, color = textMuted) }
                    }
                    Text("Nutzer", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                }
            }
            // Rows are keyed by user id, so a row's state follows its user when the list is
            // reloaded or reordered.
            items(
                list.size,
                key = AdminRequestLimitsItemKey({ (it as WishUser).id }, list),
                contentType = AdminRequestLimitsItemContentType(AdminRequestLimitsItemNullKey, list),
            ) { i -> AdminRequestLimitsItem(this, i, list, editUser) }
        }
    }
    // Placed outside `LoadableContent`, so the dialog shows whatever state the limits load is in.
    editUser.value?.let { u -> UserLimitsDialog(u, tick) { editUser.value = null } }
}

/** Eigene Grenzen eines Nutzers: leer = Standard, -1 = unbegrenzt. */
@Composable
private fun UserLimitsDialog(user: WishUser, tick: MutableState<Int>, onClose: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // `remember(user)` rebuilds the field when another user is chosen. A null limit becomes an
    // empty field, which stands for the default.
    val movieLimit = remember(user) { mutableStateOf(user.movieLimit?.toString() ?: "") }
    val seriesLimit = remember(user) { mutableStateOf(user.seriesLimit?.toString() ?: "") }
    // The confirm button first waits for the request in the coroutine and only then calls
    // `onClose`. So the dialog stays open until the request returns.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(user.email) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Leer = Standard, -1 = unbegrenzt.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                // The label shows the value stored now, formatted by `limitLabel`. The field holds
                // what will be sent.
                OutlinedTextField(movieLimit.value, { movieLimit.value = it }, label = { Text("Filme (jetzt: ${limitLabel(user.movieLimit)})") }, singleLine = true, keyboardOptions = NUMBER)
                OutlinedTextField(seriesLimit.value, { seriesLimit.value = it }, label = { Text("Serien (jetzt: ${limitLabel(user.seriesLimit)})") }, singleLine = true, keyboardOptions = NUMBER)
            }
        },
        confirmButton = { Button(onClick = { scope.launch { adminRequestLimitsRequest(app, user, movieLimit, seriesLimit, tick); onClose() } }) { Text("Speichern") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Abbrechen") } },
    )
}

/** Telegram-Nachrichten bei neuer Anfrage und bei Verfügbarkeit: an/aus, Vorlage, Testnachricht. */
@Composable
fun AdminTelegramScreen() {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<String?>(null) }
    // Keyed on `Unit`, so settings are fetched only when this screen enters composition. Saving
    // does not reload them here.
    LoadableContent(rememberLoad(Unit) { app.api.get<TelegramSettings>("/api/admin/wishes/telegram") }) { t ->
        // Eine leere Vorlage zeigt die Vorgabe des Servers.
        val newOn = remember(t) { mutableStateOf(t.config.new.enabled) }
        // Example: a stored template of "" with defaults["new"] = "X" shows "X". If there is no
        // default entry, `orEmpty()` leaves the field empty.
        val newT = remember(t) { mutableStateOf(t.config.new.template.ifEmpty { t.defaults["new"].orEmpty() }) }
        val avOn = remember(t) { mutableStateOf(t.config.available.enabled) }
        val avT = remember(t) { mutableStateOf(t.config.available.template.ifEmpty { t.defaults["available"].orEmpty() }) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(layout.sidePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only a warning: the editors and the save button still appear when the server reports
            // Telegram as not configured.
            if (!t.configured) Text("Telegram ist auf dem Server nicht eingerichtet.", color = MaterialTheme.colorScheme.error)
            TelegramEventEditor("Neue Anfrage", "new", newOn, newT, info)
            TelegramEventEditor("Verfügbar", "available", avOn, avT, info)
            if (t.placeholders.isNotEmpty()) {
                Text("Platzhalter", fontWeight = FontWeight.Bold)
                // Each placeholder entry is destructured into its name and its description, one
                // line per entry.
                t.placeholders.forEach { (name, text) -> Text("$name – $text", color = textMuted, style = MaterialTheme.typography.bodySmall) }
            }
            // One save sends both events' switches and templates together.
            Button(onClick = { scope.launch { saveTelegramConfig(app, newOn, newT, avOn, avT, info) } }) { Text("Speichern") }
            info.value?.let { Text(it, color = textMuted) }
        }
    }
}

@Composable
private fun TelegramEventEditor(label: String, event: String, on: MutableState<Boolean>, template: MutableState<String>, info: MutableState<String?>) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Switch(checked = on.value, onCheckedChange = { on.value = it })
            Text(label, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(template.value, { template.value = it }, Modifier.fillMaxWidth(), minLines = 3)
        // The test uses the template text as typed, even if it has not been saved yet.
        NOutlinedButton({ scope.launch { sendTelegramTest(app, event, template.value, info) } }) { Text("Testnachricht senden") }
    }
}
