package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

/**
 * Click handler whose each call pushes the item's screen onto navigation.
 */
internal class OpenCatalogItem(
    private val app: AppState,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        // item.screen() decides which screen this item opens.
        app.nav.push(item.screen())
    }
}
