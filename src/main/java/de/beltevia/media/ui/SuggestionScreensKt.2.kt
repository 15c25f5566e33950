package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.textMuted
import kotlin.Triple

// Scrollable body of the suggestion dialog: asks for a display name first if needed,
// otherwise shows the form (area, title, description, image).
@Composable
private fun suggestionDialogContent(showNameEditor: Boolean, suggestion: Suggestion?, areaMenuExpanded: MutableState<Boolean>, meta: SuggestionMeta?, selectedAreaId: MutableState<String>, titleState: MutableState<String>, descriptionState: MutableState<String>, onPickImage: () -> Unit, imageState: MutableState<Triple<ByteArray, String, String>?>, removeImageChecked: MutableState<Boolean>, errorState: MutableState<String?>) {
    Column(
modifier = Modifier.verticalScroll(rememberScrollState()),
verticalArrangement = Arrangement.spacedBy(10.dp),
) {
if (showNameEditor) {
Text(
"Bevor du einen Vorschlag einreichst: Unter welchem Namen sollen die anderen ihn sehen? Zum Beispiel dein Vorname. Deine E-Mail-Adresse sieht niemand.",
color = textMuted,
)
// The form is skipped entirely until a name is set. Its values persist in the caller's states.
DisplayNameEditor(true)
} else {
Text("Wofür ist dein Vorschlag?", color = textMuted)

Box {
NOutlinedButton(onClick = { areaMenuExpanded.value = true }) {
// The placeholder shows while meta is still null or when selectedAreaId matches no area.
Text(
meta?.areas?.firstOrNull { it.id == selectedAreaId.value }?.label ?: "Bitte wählen …"
)
}
DropdownMenu(
expanded = areaMenuExpanded.value,
onDismissRequest = { areaMenuExpanded.value = false },
) {
// While meta is null the menu opens with no items.
meta?.areas?.forEach { a ->
DropdownMenuItem(
text = { Text(a.label) },
onClick = {
selectedAreaId.value = a.id
areaMenuExpanded.value = false
},
)
}
}
}

OutlinedTextField(
value = titleState.value,
onValueChange = { titleState.value = it.take(120) },
label = { Text("Titel") },
modifier = Modifier.fillMaxWidth(),
singleLine = true,
)
OutlinedTextField(
value = descriptionState.value,
onValueChange = { descriptionState.value = it.take(4000) },
label = { Text("Beschreibung") },
modifier = Modifier.fillMaxWidth(),
minLines = 4,
)

Row(
horizontalArrangement = Arrangement.spacedBy(8.dp),
verticalAlignment = Alignment.CenterVertically,
) {
NOutlinedButton(onClick = { onPickImage() }) {
Text(if (imageState.value == null) "Bild anhängen (optional)" else "Anderes Bild")
}
val picked = imageState.value
if (picked != null) {
Text(
picked.second,
color = textMuted,
style = MaterialTheme.typography.bodySmall,
)
}
}

// The checkbox appears only for an existing suggestion that already has an image, and only while
// no new image is picked. Hiding it does not reset removeImageChecked, so an earlier tick keeps
// its value.
if (suggestion?.imageUrl != null && imageState.value == null) {
Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
Checkbox(checked = removeImageChecked.value, onCheckedChange = { removeImageChecked.value = it })
Text("Bisheriges Bild entfernen")
}
}
errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
}
}
