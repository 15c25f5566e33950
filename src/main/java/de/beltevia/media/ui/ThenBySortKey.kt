/*
 * Adds a tie-break to a catalog comparator: items that the previous comparator ranks equal are
 * then ordered by ascending sortKey().
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

private class ThenBySortKey(
    private val previous: Comparator<CatalogItem>,
) : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.sortKey(), b.sortKey())
    }
}
