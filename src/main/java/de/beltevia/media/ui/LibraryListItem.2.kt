package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.Library

class LibraryListItem(private val items: List<Library>, private val app: AppState) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // The click handler is remembered per app and library, and rebuilt only when either of
        // them changes.
        ListEntry(it.name, onClick = remember(app, it) { LibraryEntryClick(app, it) })
    }
}
