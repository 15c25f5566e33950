/*
 * Renders one lazy-list item by index. It records in a bitmask whether scope and index changed,
 * and asks the composer whether to run or skip. When it runs, it looks up the item and composes it
 * through itemContent inside a replace group, with optional tracing around it.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@OptIn(InternalComposeApi::class)
class SectionRowItemContent<T>(
    private val items: List<T>,
    private val itemContent: (T, Composer, Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 1-2 track whether the scope changed, bits 4-5 whether the index changed.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // The composer is only asked when the caller left bits 4-5 empty; 32 marks a change, 16 no
        // change.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 0x93 keeps bits 0, 1, 4 and 7, so the body is skipped only when they read exactly 146
        // (2+16+128): scope and index unchanged, bit 7 set and bit 0 clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is outside items.
            val item = items[index]
            composer.startReplaceGroup(235648178)
            sourceInformation(composer, "CN(it)*228@11506L8:Components.kt#8oxvxh")
            itemContent(item, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping keeps the output from the previous composition.
        composer.skipToGroupEnd()
    }
}
