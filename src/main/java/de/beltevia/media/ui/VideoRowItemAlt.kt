package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.beltevia.media.api.AdminVideo

/**
 * Zweites, eigenes `itemContent` für eine weitere Videoliste — siehe [VideoRowItem].
 */
class VideoRowItemAlt(
    private val items: List<AdminVideo>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val video = items[index]
        VideoRow(video)
    }
}
