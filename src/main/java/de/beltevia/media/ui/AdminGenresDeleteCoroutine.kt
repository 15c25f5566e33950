/*
 * Deletes one genre through the admin API by its id, then increments the shared tick counter.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.Genre
import kotlinx.coroutines.CoroutineScope

internal class AdminGenresDeleteCoroutine(
    private val app: AppState,
    private val g: Genre,
    private val tick: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Any failure of the delete call is swallowed, so the tick below increments whether or not
        // the genre was removed.
        runCatching { app.api.delete("/api/admin/genres/${g.id}") }
        tick.value = tick.value + 1
    }
}
