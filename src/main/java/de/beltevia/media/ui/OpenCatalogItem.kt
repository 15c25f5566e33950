package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

private class OpenCatalogItem(
    private val app: AppState,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        // screen(item) decides which screen this item opens.
        app.nav.push(screen(item))
    }
}
