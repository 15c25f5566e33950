/*
 * Binds one catalog item to a callback, giving a zero-argument function value.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

private class OpenItemAction(
    private val onOpen: (CatalogItem) -> Unit,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
