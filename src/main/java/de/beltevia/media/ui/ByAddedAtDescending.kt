/*
 * Orders catalog items newest first by comparing the first ten characters of addedAt, in reverse.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

private class ByAddedAtDescending : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int =
        compareValues(
            b.addedAt.take(10),
            a.addedAt.take(10),
        )
}
