/*
 * Renders the group at an index as a WishGroupCard with the flag false. Its change callback bumps
 * only the tick passed in, never the app's refreshTick.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun MyRequestsItemContent(
    scope: LazyItemScope, index: Int,
    items: List<WishGroup>,
    tick: MutableState<Int>,
) {
        val g = items[index]
        // Unkeyed remember keeps the first callback, so later changes to tick are not picked up.
        val onChange: () -> Unit = remember { { tick.value++ } }
        WishGroupCard(
            g, false, onChange,
        )
}
