package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import de.beltevia.media.api.PersonEpisode

/**
 * Maps a grid index to the span chosen for that episode. The scope is passed through, so the span
 * function can read maxLineSpan.
 */
class PersonGridSpan(
    private val span: (LazyGridItemSpanScope, PersonEpisode) -> GridItemSpan,
    private val items: List<PersonEpisode>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        this.span(scope, this.items[index])
}
