package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import de.beltevia.media.api.Series

// Loads one series from the API (reloaded when the id or the app's refresh tick changes)
// and hands it to the content.
@Composable
fun SeriesScreen(id: String) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // Coroutines the content launches through this scope are cancelled once this screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val state = rememberLoad<Series>(id, app.refreshTick) {
        app.api.get<Series>("/api/series/$id")
    }
    LoadableContent(state) { series -> SeriesContent(app, scope, layout, series) }
}
