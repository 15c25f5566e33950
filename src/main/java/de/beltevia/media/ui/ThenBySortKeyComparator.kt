package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem
import java.util.Comparator

class ThenBySortKeyComparator(private val previous: Comparator<CatalogItem>) : Comparator<CatalogItem> {
    /**
     * Vergleicht beide Objekte. Rückgabewert kleiner 0, wenn [a] zuerst
     * sortiert werden soll, 0, wenn die Sortierung gleichwertig ist, und groesser 0,
     * wenn [b] vor [a] sortiert werden soll.
     */
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        val r = previous.compare(a, b)
        // sortKey decides only when previous returns 0, so previous always takes priority.
        if (r != 0) return r
        return titleCollator.compare(a.sortKey(), b.sortKey())
    }
}
