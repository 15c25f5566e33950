/*
 * Renders one row of a lazy list of transcode views by looking up the view at the given index and
 * wrapping its activity entry in padding, passing along the shared coroutine scope, app state and
 * tick counter.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.TranscodeView
import kotlinx.coroutines.CoroutineScope

internal class AdminActivityItemContent(
    private val items: List<TranscodeView>,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val tick: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val view = items[index]
        Padded {
            AdminActivityEntry(scope, app, view, tick)
        }
    }
}
