package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminBrandingDeleteClick(
    private val scope: CoroutineScope,
    private val app: AppState,
    private val slot: String,
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Launched in scope, so invoke returns before the request completes, and cancelling scope
        // cancels the delete.
        scope.launch {
            // Failures are ignored; the tick is bumped either way to refresh the screen.
            runCatching {
                app.api.delete("/api/admin/branding/$slot")
            }
            tick.value = tick.value + 1
        }
    }
}
