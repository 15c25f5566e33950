/*
 * Lets an admin edit the outgoing mail catalog: a shared layout (header, footer, accent colour,
 * logo switch) and each template's subject, text and button label. The catalog is fetched once,
 * and every edit builds a new catalog value in cat through setTpl or setLayout. Meanwhile saved
 * keeps the last server copy, so comparing the two drives the unsaved-changes state. The template
 * text lives twice: in the catalog and in a TextFieldValue that also carries the cursor selection,
 * so the formatting and placeholder helpers act on the selection and must update both. A debounced
 * effect asks the server to render the shown template, and the save and test-mail buttons send the
 * edited values.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.textMuted

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Value of selected that stands for the layout page instead of a template; it must differ from
 * every template key, since the same variable is also matched against template keys.
 */
private const val LAYOUT_KEY = "__layout"

// Welche Mails Beltevia Media verschickt, und wie sie aussehen -
// inklusive Layout (Kopf/Fuß) für alle.
@Composable
fun AdminMailTemplatesScreen() {
    val app = localApp.current
    val scope = rememberCoroutineScope()
    // Working copy that is shown and edited; null until the first load succeeds.
    var cat by remember { mutableStateOf<MailCatalog?>(null) }
    // Last catalog received from the server, by load or by save; dirty compares against it.
    var saved by remember { mutableStateOf<MailCatalog?>(null) }
    var selected by remember { mutableStateOf(LAYOUT_KEY) }
    var note by remember { mutableStateOf<String?>(null) }
    // Server-rendered preview; set to null when a preview request fails, which hides the preview
    // block.
    var preview by remember { mutableStateOf<MailPreviewOut?>(null) }
    // Editor contents of the selected template including the cursor selection; kept apart from the
    // catalog so wrap and ins know where to insert.
    var mailText by remember { mutableStateOf(TextFieldValue("")) }

    // Runs once per screen; both copies start from the same loaded value so nothing counts as
    // changed. Only ApiException is caught, and its message is shown in place of the editor.
    LaunchedEffect(Unit) {
        try {
            val loaded = app.api.get<MailCatalog>("/api/admin/mail/templates")
            cat = loaded
            saved = loaded
        } catch (e: ApiException) { note = e.message }
    }

    val current = cat
    // Nothing below, including the effects, runs until a catalog has loaded; a failed load shows its message.
    if (current == null) { note?.let { Text(it, color = MaterialTheme.colorScheme.error) } ?: Loading(); return }
    // Null while the layout page is selected.
    val tpl = current.templates.find { it.key == selected }

    // Beim Wechsel der Vorlage den Editor mit deren Text füllen
    LaunchedEffect(selected) {
        // Only a change of key refills the editor; edits to the catalog text do not, so the cursor
        // is not lost while typing. Resets that keep the same key therefore have to set mailText
        // themselves.
        if (tpl != null) mailText = TextFieldValue(tpl.text)
    }

    // On the layout page the first template is previewed with the edited layout; an empty template
    // list makes first() throw.
    val previewTpl = tpl ?: current.templates.first()

    // verzögerte Vorschau vom Server, 400 ms nach der letzten Änderung
    LaunchedEffect(current, selected) {
        // Every edit yields a new catalog value, which restarts this effect and cancels the
        // pending delay, so the request only goes out after 400 ms without changes.
        delay(400)
        // runCatching would also swallow the cancellation of a restarted effect; it is rethrown so
        // the old run stops instead of writing a stale preview. Any other failure clears the
        // preview.
        preview = runCatching {
            app.api.post<MailPreviewIn, MailPreviewOut>(
                "/api/admin/mail/templates/preview",
                MailPreviewIn(previewTpl.key, MailTplText(previewTpl.subject, previewTpl.text, previewTpl.button),
                    current.layout)
            )
        }.getOrElse { if (it is CancellationException) throw it; null }
    }

    // True whenever the edited catalog is not equal to the last server copy; this enables
    // Speichern and shows the unsaved-changes hint.
    val dirty = current != saved

    // Umschließt die Auswahl im Text mit open/close ("Text", wenn nichts ausgewählt ist)
    fun wrap(open: String, close: String) {
        if (tpl == null) return
        // a and b are the start and end of the selection, whichever direction it was made in.
        val a = mailText.selection.min.coerceAtMost(mailText.selection.max)
        val b = mailText.selection.max.coerceAtLeast(mailText.selection.min)
        val sel = mailText.text.substring(a, b).ifEmpty { "Text" }
        val newText = mailText.text.substring(0, a) + open + sel + close + mailText.text.substring(b)
        // The inserted text stays selected. Example: "Hallo Welt" with "Welt" selected (6..10) and
        // "<b>"/"</b>" gives "Hallo <b>Welt</b>" with 9..13 selected; with nothing selected the
        // word "Text" is inserted and selected for overtyping.
        mailText = TextFieldValue(newText, TextRange(a + open.length, a + open.length + sel.length))
        cat = setTpl(current, tpl.copy(text = newText))
    }

    // Ersetzt die Auswahl im Text durch s
    fun ins(s: String) {
        if (tpl == null) return
        val a = mailText.selection.min.coerceAtMost(mailText.selection.max)
        val b = mailText.selection.max.coerceAtLeast(mailText.selection.min)
        val newText = mailText.text.substring(0, a) + s + mailText.text.substring(b)
        // A selection is replaced, and the cursor lands after the inserted text: with the cursor
        // at 5 and "{user}" (6 chars) it moves to 11.
        mailText = TextFieldValue(newText, TextRange(a + s.length))
        cat = setTpl(current, tpl.copy(text = newText))
    }

    Page("Mails",
        "Alle Mails, die Beltevia Media verschickt (Anmelde-Mails von Keycloak gehören nicht dazu).") {
        item {
            Padded {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = selected == LAYOUT_KEY, onClick = { selected = LAYOUT_KEY },
                        label = { Text("Layout (Kopf/Fuß)") })
                    for (t in current.templates) {
                        // Marks a template whose subject, text or button label differs from its
                        // defaults with a trailing dot; the layout chip gets no such mark.
                        val changed = t.subject != t.default.subject || t.text != t.default.text
                            || t.button != t.default.button
                        FilterChip(selected = selected == t.key, onClick = { selected = t.key },
                            label = { Text(t.name + if (changed) " •" else "") })
                    }
                }
            }
        }
        item {
            Padded {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (selected == LAYOUT_KEY) {
                        val lay = current.layout
                        // Each field cuts its input: header to 80, footer to 1000 and accent to 7
                        // characters, which fits a colour like #e50914.
                        OutlinedTextField(lay.header, { v -> cat = setLayout(current, lay.copy(header = v.take(80))) },
                            label = { Text("Kopfzeile") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(lay.footer, { v -> cat = setLayout(current, lay.copy(footer = v.take(1000))) },
                            label = { Text("Fußzeile") },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp))
                        OutlinedTextField(lay.accent, { v -> cat = setLayout(current, lay.copy(accent = v.take(7))) },
                            label = { Text("Akzentfarbe (Knopf/Linksbalken), z. B. #e50914") },
                            singleLine = true)
                        // The whole row toggles the logo, and only when a logo exists; the
                        // checkbox has no handler of its own.
                        Row(Modifier.clickable(enabled = current.has_logo) {
                            // Any logo value other than "aus" counts as on, so one click from such
                            // a value switches it to "aus".
                            cat = setLayout(current, lay.copy(logo = if (lay.logo == "aus") "an" else "aus"))
                        }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(lay.logo != "aus", null, enabled = current.has_logo)
                            Text(if (current.has_logo) "Logo in der Kopfzeile (statt Text)"
                                 else "Logo: erst unter Branding ein Logo hochladen (PNG/JPG)")
                        }
                        // Replaces the whole layout with the server-provided default; it reaches
                        // the server only after saving.
                        NOutlinedButton(onClick = { cat = setLayout(current, current.layout_default) }) {
                            Text("Layout zurücksetzen")
                        }
                    } else if (tpl != null) {
                        Text(tpl.description, color = textMuted)
                        OutlinedTextField(tpl.subject, { v -> cat = setTpl(current, tpl.copy(subject = v.take(300))) },
                            label = { Text("Betreff") }, modifier = Modifier.fillMaxWidth())
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each chip pairs a label with the opening and closing tag that wrap
                            // puts around the selection.
                            for (b in listOf("Fett" to ("<b>" to "</b>"), "Kursiv" to ("<i>" to "</i>"),
                                "Unterstrichen" to ("<u>" to "</u>"), "Mitte" to ("<mitte>" to "</mitte>"),
                                "Größer" to ("<gross>" to "</gross>"), "Kleiner" to ("<klein>" to "</klein>"),
                                "Rot" to ("<farbe rot>" to "</farbe>"), "Blau" to ("<farbe blau>" to "</farbe>"),
                                "Grün" to ("<farbe grün>" to "</farbe>"))) {
                                AssistChip(onClick = { wrap(b.second.first, b.second.second) },
                                    label = { Text(b.first) })
                            }
                        }
                        OutlinedTextField(mailText, {
                            mailText = it
                            // The catalog copy of the text is cut to 10000 characters.
                            cat = setTpl(current, tpl.copy(text = it.text.take(10000)))
                        }, label = { Text("Text") }, modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp))
                        Text("Platzhalter (tippen fügt ein; {user} = Anzeigename für die persönliche Anrede):",
                            color = textMuted, style = MaterialTheme.typography.bodySmall)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only the keys are used; a chip inserts the key in braces at the
                            // cursor.
                            for ((key, _) in tpl.placeholders) {
                                AssistChip(onClick = { ins("{$key}") }, label = { Text("{$key}", fontFamily = FontFamily.Monospace) })
                            }
                        }
                        Text("Formatierung: <b>fett</b>, <i>kursiv</i>, <u>unterstrichen</u>, <mitte>zentriert</mitte>, <farbe #e50914>farbig</farbe>, <link https://…>Link</link>; [ … ] fällt weg, wenn ein Platzhalter darin leer ist.",
                            color = textMuted, style = MaterialTheme.typography.bodySmall)
                        // The button label field is shown only for templates with a link.
                        if (tpl.has_link) {
                            OutlinedTextField(tpl.button, { v -> cat = setTpl(current, tpl.copy(button = v.take(80))) },
                                label = { Text("Beschriftung des Knopfs") }, modifier = Modifier.fillMaxWidth(),
                                singleLine = true)
                        }
                        // Resets subject, text and button together; the editor is set too, because
                        // the selected key does not change and the refill effect will not run.
                        NOutlinedButton(onClick = {
                            cat = setTpl(current, tpl.copy(subject = tpl.default.subject, text = tpl.default.text,
                                button = tpl.default.button))
                            mailText = TextFieldValue(tpl.default.text)
                        }) { Text("Vorlage zurücksetzen") }
                    }
                    // eine Speichern-Leiste für alles
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Enabled only while there are unsaved changes; it sends the catalog as
                        // shown when clicked.
                        Button(onClick = {
                            scope.launch {
                                // The server's answer becomes the saved catalog, and the shown one
                                // unless it was edited during the request. On error the message is
                                // shown and the edits are kept.
                                note = try {
                                    app.api.put<MailCatalog, MailCatalog>("/api/admin/mail/templates", current)
                                        .also { if (cat == current) cat = it; saved = it }
                                    "Gespeichert."
                                } catch (e: ApiException) { e.message }
                            }
                        }, enabled = dirty) { Text("Speichern") }
                        // Sends the shown, unsaved template and layout rather than the saved ones;
                        // on the layout page this is the first template.
                        NOutlinedButton(onClick = {
                            // Testmail mit der gezeigten Vorlage und dem aktuellen Layout
                            scope.launch {
                                note = try {
                                    app.api.post<MailPreviewIn, Unit>("/api/admin/mail/templates/test",
                                        MailPreviewIn(previewTpl.key,
                                            MailTplText(previewTpl.subject, previewTpl.text, previewTpl.button),
                                            current.layout))
                                    "Testmail verschickt."
                                } catch (e: ApiException) { e.message }
                            }
                        }) { Text("Testmail an mich") }
                        if (dirty) Text("Ungespeicherte Änderungen", color = textMuted)
                    }
                    note?.let { Text(it, color = textMuted) }
                    // Appears only after a preview request has succeeded.
                    preview?.let { p ->
                        HorizontalDivider()
                        Text("Vorschau (Text; Logo, Farben und Knopf zeigt die Testmail):",
                            color = textMuted, style = MaterialTheme.typography.bodySmall)
                        Text("Betreff: ${p.subject}", fontWeight = FontWeight.SemiBold)
                        // Turns the preview into plain text: a link tag becomes its label with the
                        // target in brackets, so "<link X>Öffnen</link>" reads "Öffnen (X)", and
                        // formatting and colour tags are dropped. A link target cannot contain
                        // spaces, and a link spread over several lines is left as is because the
                        // dot does not match line breaks.
                        val shown = p.text
                            .replace(Regex("<link\\s+(\\S+?)>(.*?)</link>"), "$2 ($1)")
                            .replace(Regex("</?(b|i|u|mitte|gross|klein)>|<farbe[^>]*>|</farbe>"), "")
                        Text(shown)
                    }
                }
            }
        }
    }
}

/**
 * Replaces every template with the same key as t; an unknown key leaves the list as it was.
 */
private fun setTpl(c: MailCatalog, t: MailTpl) =
    c.copy(templates = c.templates.map { if (it.key == t.key) t else it })

private fun setLayout(c: MailCatalog, l: MailLayout) = c.copy(layout = l)
