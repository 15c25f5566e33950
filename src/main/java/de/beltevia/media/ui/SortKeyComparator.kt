package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem
import java.text.Collator
import java.util.Comparator
import java.util.Locale

/** Deutsche Sortierung: Umlaute stehen bei ihrem Grundbuchstaben, wie in der A–Z-Leiste. */
internal val titleCollator: Collator = Collator.getInstance(Locale.GERMAN)

class SortKeyComparator : Comparator<CatalogItem> {
    /**
     * Vergleicht beide Objekte. Rückgabewert kleiner 0, wenn [a] zuerst
     * sortiert werden soll, 0, wenn die Sortierung gleichwertig ist, und groesser 0,
     * wenn [b] vor [a] sortiert werden soll.
     */
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        // Sorts ascending by sortKey(). Equal keys return 0.
        return titleCollator.compare(a.sortKey(), b.sortKey())
    }
}
