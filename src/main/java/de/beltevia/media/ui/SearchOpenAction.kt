/*
 * Click handler that opens a catalog item by pushing c.screen() onto app.nav.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class SearchOpenAction(
    private val app: AppState,
    private val c: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(c.screen())
    }
}
