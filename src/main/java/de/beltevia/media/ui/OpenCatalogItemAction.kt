/*
 * Pushes the catalog item's screen onto the app's navigation stack when invoked, for example on
 * click.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class OpenCatalogItemAction(
    private val app: AppState,
    private val item: CatalogItem
) : () -> Unit {
    override fun invoke() {
        this.app.nav.push(this.item.screen())
    }
}
