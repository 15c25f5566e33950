/*
 * Fetches the app's version history over HTTP, keeps the entries meant for this platform and shows
 * them either in a popup or on a full-screen page. loadChangelog turns every failure into null.
 * ChangelogScreen turns that null into a thrown exception for its loading wrapper, while
 * WhatsNewDialog gets entries its caller already holds. Both views draw the rows through
 * ChangelogList, which tags the entry matching the running build as installed.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.appVersionCode
import de.beltevia.media.platformName
import de.beltevia.media.textMuted
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer

/** Plattform-Kennung für die changelog-Einträge. */
val platformKey: String
    get() = if (platformName.startsWith("Android")) "android" else "windows"

/** Lädt die Versionsgeschichte von /app/changelog.json, gefiltert nach Plattform,
 *  neueste zuerst. `null` bei Fehler. */
suspend fun loadChangelog(app: AppState): List<ChangelogEntry>? = try {
    val resp = app.api.http.get(app.api.baseUrl + "/app/changelog.json")
    // A non-success status gives null without decoding the body. An entry with an empty platforms
    // list applies to every platform. Sorting by descending versionCode puts the newest first.
    if (!resp.status.isSuccess()) null
    else app.api.json.decodeFromString(ListSerializer(ChangelogEntry.serializer()), resp.bodyAsText())
        .filter { it.platforms.isEmpty() || platformKey in it.platforms }
        .sortedByDescending { it.versionCode }
} catch (_: Exception) {
    // Network errors and malformed JSON both end here as null, so callers cannot tell the cause
    // apart.
    null
}

/**
 * Splits on "-" and reverses the three parts, so "a-b-c" becomes "c.b.a". Any string that does not
 * split into exactly three parts is returned unchanged.
 */
private fun day(iso: String): String {
    val p = iso.split("-")
    return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else iso
}

/** Änderungsliste neuester-zuerst (shared: Popup + Versionsgeschichte-Screen). */
@Composable
fun ChangelogList(entries: List<ChangelogEntry>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        entries.forEach { e ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A blank date drops the separator and date entirely instead of calling day().
                val dateStr = if (e.date.isNotBlank()) " · ${day(e.date)}" else ""
                // Only an exact versionCode match gets the installed marker. versionName is not
                // compared.
                val isInstalled = e.versionCode == appVersionCode
                Text(
                    "Version " + e.versionName + dateStr +
                        if (isInstalled) " (installiert)" else "",
                    fontWeight = FontWeight.Bold,
                )
                e.changes.forEach { c -> Text("•  $c", style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

/** Neuerungs-Popup: zeigt die übergebenen Einträge, Titel nach dem ersten Eintrag. */
@Composable
fun WhatsNewDialog(entries: List<ChangelogEntry>, onClose: () -> Unit) {
    // The title reads entries.first(), which throws on an empty list, so callers must pass at
    // least one entry.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Neu in Version " + entries.first().versionName) },
        text = {
            ChangelogList(
                entries,
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            )
        },
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } },
    )
}

/** Vollbild "Versionsgeschichte". */
@Composable
fun ChangelogScreen() {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // A null from loadChangelog becomes a thrown exception with a user-facing message. An empty
    // list still passes through and is handled below.
    val load = rememberLoad(Unit) {
        loadChangelog(app) ?: throw Exception("Versionsgeschichte nicht erreichbar")
    }
    LoadableContent(load) { entries ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(layout.sidePadding)
                .widthIn(max = 700.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Versionsgeschichte",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // When no entry applies to this platform, a muted placeholder replaces the list.
            if (entries.isEmpty()) Text("Keine Einträge.", color = textMuted)
            else ChangelogList(entries)
        }
    }
}
