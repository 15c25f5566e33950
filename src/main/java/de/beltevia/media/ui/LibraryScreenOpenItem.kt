/*
 * Click action that pushes the item's screen onto the app's navigation stack when invoked.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class LibraryScreenOpenItem(private val app: AppState, private val item: CatalogItem) : (() -> Unit) {
    override fun invoke() {
        app.nav.push(item.screen())
    }
}
