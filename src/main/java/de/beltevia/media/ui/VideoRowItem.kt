package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.beltevia.media.api.AdminVideo

/**
 * `itemContent` für die Videoliste: zeigt den Eintrag am Index als [VideoRow].
 */
class VideoRowItem(
    private val items: List<AdminVideo>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val video = items[index]
        VideoRow(video)
    }
}
