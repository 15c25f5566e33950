/*
 * Draws one cell of a lazy grid. It reads the item at index i, shows it as a ReqGridCard that
 * opens that item's screen on click, and puts the item's role text below the card when there is
 * one.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import de.beltevia.media.AppState
import de.beltevia.media.textMuted
import de.beltevia.media.api.ReqItem

class PersonGridItem(
    private val items: List<Any?>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The cast throws if the entry at i is not a ReqItem, so items must hold only ReqItem
        // values.
        val item = items[i] as ReqItem
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Keyed on app and item, so recompositions reuse the same handler until either one
            // changes.
            val onClick = remember(app, item) { OpenReqScreenAction(app, item) }
            ReqGridCard(item, onClick)
            // A null role leaves out the text line; a long role stops at two lines and ends with
            // an ellipsis.
            item.role?.let {
                Text(
                    it,
                    color = textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
