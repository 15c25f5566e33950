/*
 * Adapts a span function that takes a catalog item into one that takes an index, so a lazy grid
 * can size cells by position.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.beltevia.media.api.CatalogItem

class LibraryScreenSpan(private val span: (LazyGridItemSpanScope, CatalogItem) -> GridItemSpan, private val items: List<CatalogItem>) :
    ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
