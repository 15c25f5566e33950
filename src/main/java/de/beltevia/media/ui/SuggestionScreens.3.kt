package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import de.beltevia.media.AppState
import de.beltevia.media.textMuted

// Card body for one suggestion: vote area, title, status, author line, optional image and reply,
// and the edit or admin actions.
@Composable
private fun ColumnScope.SuggestionCard(
    suggestion: Suggestion,
    appState: AppState,
    options: List<SuggestionOption>,
    onVote: () -> Unit,
    onAdminSet: (Suggestion) -> Unit,
    onAdminClear: () -> Unit,
    onImageClick: (String) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.width(56.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Eigene Vorschläge zeigen keinen Vote-Button.
            when {
                // mine is checked before voted, so an own suggestion shows the label even when
                // voted is set.
                suggestion.mine -> Text("eigener", style = MaterialTheme.typography.labelSmall, color = textMuted)
                // Both buttons call the same onVote, so whether a second tap removes the vote is
                // up to the caller; only the style and the check mark differ.
                suggestion.voted -> Button(onVote) { Text("+1 ✓", style = MaterialTheme.typography.labelMedium) }
                else -> NOutlinedButton(onVote) { Text("+1", style = MaterialTheme.typography.labelMedium) }
            }
            // The count is shown in every branch, own suggestions included.
            Text("${suggestion.votes}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        // Takes all width left after the fixed 56 dp vote column and the 12 dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(suggestion.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(suggestion.statusLabel, style = MaterialTheme.typography.labelMedium, color = statusColor(suggestion.status))
            // The e-mail part is added only when authorEmail is non-null, giving "area · von
            // author (email) · day"; otherwise it reads "area · von author · day".
            Text(
                "${suggestion.areaLabel} · von ${suggestion.author}${suggestion.authorEmail?.let { " ($it)" } ?: ""} · ${day(suggestion.createdAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = textMuted,
            )
            Text(suggestion.description)
            // The image loads from the address resolved by api.url, but onImageClick receives the
            // raw imageUrl.
            suggestion.imageUrl?.let { url ->
                AsyncImage(
                    model = appState.api.url(url),
                    contentDescription = "Angehängtes Bild",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.widthIn(max = 260.dp).heightIn(max = 160.dp).clickable { onImageClick(url) },
                )
            }
            suggestion.adminReply?.let { reply ->
                Text("Antwort: $reply", color = Color(0xFFF1D9A6))
            }
            // Bearbeiten und Löschen nur, solange der Vorschlag editable ist.
            if (suggestion.editable) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    NOutlinedButton(onEdit) { Text("Bearbeiten") }
                    NOutlinedButton(onDelete) { Text("Löschen") }
                }
            }
            // A null me counts as non-admin. Admin controls do not depend on editable.
            if (appState.me?.isAdmin == true) {
                AdminSuggestionBox(suggestion, options, onAdminSet, onAdminClear)
            }
        }
    }
}
