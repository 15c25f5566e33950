/*
 * Renders one recommendation row of a lazy list: the entry at the index becomes a titled
 * SectionRow whose items are drawn as recommendation poster cards.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.beltevia.media.AppState
import de.beltevia.media.api.RecoRow

class RecommendationsRowContent(
    private val items: List<Any?>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast fails if the entry is null or not a RecoRow.
        val row = items[index] as RecoRow
        // A new poster object is built for each item on every composition.
        SectionRow(
            title = row.title,
            items = row.items,
            onItem = { RecommendationsPosterContent(app)(it) },
        )
    }
}
