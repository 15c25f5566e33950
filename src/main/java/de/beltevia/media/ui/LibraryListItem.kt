/*
 * Renders one row of a lazy admin library list as a clickable column with the library name in
 * bold, a muted one-line summary and a divider. The class holds the list and a shared mutable edit
 * slot. A lazy list calls invoke once per index, and tapping a row writes that library into the
 * slot so whatever reads it recomposes.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.textMuted
import de.beltevia.media.api.AdminLibrary

internal class AdminLibraryListItem(private val items: List<AdminLibrary>, private val edit: MutableState<AdminLibrary?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val library = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    edit.value = library
                }
                .padding(horizontal = LocalLayout.current.sidePadding, vertical = 10.dp),
        ) {
            Text(library.name, fontWeight = FontWeight.SemiBold)
            // The summary leaves out a media type with no label, empty genres and an empty
            // includeIds, and shows "ohne Pfad" when there is no path. For example, label "Film",
            // no path, genres A and B and no includeIds gives "Film · ohne Pfad · Genres: A, B".
            Text(
                listOfNotNull(
                    TYPE_LABEL[library.mediaType],
                    library.path ?: "ohne Pfad",
                    library.genres.takeIf { it.isNotEmpty() }
                        ?.let { "Genres: ${it.joinToString(", ")}" },
                    library.includeIds.takeIf { it.isNotEmpty() }?.let { "${it.size} von Hand" },
                )
                    .joinToString(" · "),
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        }
    }
}
