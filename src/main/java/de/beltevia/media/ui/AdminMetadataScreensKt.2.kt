package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.accent
import de.beltevia.media.textMuted

/**
 * The icon has no content description, so accessibility services treat it as decorative and skip
 * it.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, null) }
/**
 * A minimum height of 80 dp keeps the list from collapsing to nothing while content loads.
 */
internal val loadingListItem: @Composable LazyItemScope.() -> Unit = {
          Loading(Modifier.fillMaxWidth().heightIn(min = 80.dp))
        }
/**
 * The RowScope receiver matches the content slot of Material buttons. Top-level values create each
 * lambda once, so every use passes the same instance.
 */
internal val identifyLabel: @Composable RowScope.() -> Unit = { Text("Identifizieren") }
internal val imagesLabel: @Composable RowScope.() -> Unit = { Text("Bilder") }
internal val viewLabel: @Composable RowScope.() -> Unit = { Text("Ansehen") }
internal val editSeriesLabel: @Composable RowScope.() -> Unit = { Text("Serie bearbeiten") }
/**
 * The accent color sets the destructive action apart from the neutral labels.
 */
internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Löschen", color = accent) }
internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Speichern") }
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Schließen") }
/**
 * There is no RowScope receiver, so this fits slots typed as plain composable lambdas, such as a
 * text field label.
 */
internal val titleLabel: @Composable () -> Unit = { Text("Titel") }
internal val yearLabel: @Composable () -> Unit = { Text("Jahr") }
internal val searchLabel: @Composable RowScope.() -> Unit = { Text("Suchen") }
internal val closeLabel2: @Composable RowScope.() -> Unit = { Text("Schließen") }
internal val choosePictureLabel: @Composable () -> Unit = { Text("Bild auswählen") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen") }
internal val identifyOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Identifizieren") }
internal val fetchFromTvdbLabel: @Composable RowScope.() -> Unit = { Text("Neu von TheTVDB holen") }
internal val imagesOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Bilder") }
internal val viewOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Ansehen") }
internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Speichern") }
internal val saveTextLabel: @Composable RowScope.() -> Unit = { Text("Speichern") }
internal val cancelTextLabel: @Composable RowScope.() -> Unit = { Text("Abbrechen") }
internal val choosePosterLabel: @Composable RowScope.() -> Unit = { Text("Poster auswählen") }
internal val removeLabel: @Composable RowScope.() -> Unit = { Text("Entfernen") }
internal val restoreDefaultLabel: @Composable RowScope.() -> Unit = { Text("Standard wiederherstellen") }
internal val restoreDefaultLabel2: @Composable RowScope.() -> Unit = { Text("Standard wiederherstellen") }
internal val saveButtonLabel2: @Composable RowScope.() -> Unit = { Text("Speichern") }
/**
 * Muted color and padding keep the empty-result hint visually secondary to real entries.
 */
internal val noResultsItem: @Composable LazyItemScope.() -> Unit = {
              Text("Nichts gefunden.", Modifier.padding(16.dp), color = textMuted)
            }
internal val editSeriesButtonLabel: @Composable RowScope.() -> Unit = { Text("Serie bearbeiten") }
internal val introOutroLabel: @Composable RowScope.() -> Unit = { Text("Intro & Abspann") }
internal val loadingListItem2: @Composable LazyItemScope.() -> Unit = {
                Loading(Modifier.fillMaxWidth().heightIn(min = 80.dp))
              }
