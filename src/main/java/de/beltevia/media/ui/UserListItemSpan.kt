/*
 * Serves the grid's index-based span callback from a per-video span lambda, looking up the video
 * in items.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.beltevia.media.api.ListVideo

internal class UserListItemSpan(
    private val span: LazyGridItemSpanScope.(ListVideo) -> GridItemSpan,
    private val items: List<ListVideo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the lambda's receiver, so the lambda can read values such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
