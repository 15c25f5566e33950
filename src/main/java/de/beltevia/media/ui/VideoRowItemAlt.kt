package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import de.beltevia.media.api.AdminVideo

/**
 * Zweites, eigenes `itemContent` für eine weitere Videoliste — siehe [VideoRowItem].
 */
class VideoRowItemAlt(
    private val items: List<AdminVideo>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Scope change state in bits 6, compared only if the caller left them 0: 4 changed, 2
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        // Index state in bits 0x30: 32 changed, 16 unchanged; 146 is 2|16|128.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Neu zeichnen nur, wenn sich Scope oder Index geändert haben
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val video = items[index]
            composer.startReplaceGroup(252183817)
            VideoRow(video, composer, 0)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }
}
