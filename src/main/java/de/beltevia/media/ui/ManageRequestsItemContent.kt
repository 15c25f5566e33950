/*
 * Renders the group at an index as a WishGroupCard with the flag true. Its change callback bumps
 * both the tick passed in and the app's refreshTick.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.beltevia.media.AppState

@Composable
internal fun ManageRequestsItemContent(
    scope: LazyItemScope, index: Int,
    items: List<WishGroup>,
    app: AppState,
    tick: MutableState<Int>,
) {
        val g = items[index]
        // With remember keyed on app, the same callback is reused across recompositions until app
        // changes.
        val onChange: () -> Unit = remember(app) { { tick.value++; app.refreshTick++ } }
        WishGroupCard(
            g, true, onChange,
        )
}
