package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem
import java.util.Comparator

class AddedAtDescendingComparator : Comparator<CatalogItem> {
    /**
     * Vergleicht beide Objekte. Rückgabewert kleiner 0, wenn [a] zuerst
     * sortiert werden soll, 0, wenn die Sortierung gleichwertig ist, und groesser 0,
     * wenn [b] vor [a] sortiert werden soll.
     */
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        // Sorts descending by only the first ten characters of addedAt, so items whose first ten
        // characters match compare as equal.
        return compareValues(b.addedAt.take(10), a.addedAt.take(10))
    }
}
