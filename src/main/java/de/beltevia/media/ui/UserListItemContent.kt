/*
 * Draws one user-list grid cell as a poster card, with an empty overlay of the same bounds stacked
 * above it. Taps reach the card's onClick handler. The overlay's longPress modifier gets the hold
 * handler and a remove handler, and the remove handler is given the shared removeItem state.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.beltevia.media.AppState
import de.beltevia.media.api.ListVideo

internal class UserListItemContent(
    private val items: List<ListVideo>,
    private val app: AppState,
    private val removeItem: MutableState<ListVideo?>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be within items, because List indexing throws otherwise.
        val video = items[index]
        Box(Modifier.fillMaxWidth()) {
            // Meta reads Folge, Serie or Film (Film for any other mediaType), plus the year if one
            // is set, e.g. "Serie · 2019". remember keeps each handler until its keys change.
            GridPosterCard(
                title = video.title,
                meta = listOfNotNull(
                    when (video.mediaType) {
                        "episode" -> "Folge"
                        "series" -> "Serie"
                        else -> "Film"
                    },
                    video.year?.toString(),
                ).joinToString(" · "),
                posterUrl = video.posterUrl,
                onClick = remember(app, video) { UserListPushVideoFirst(app, video) },
            )
            // Deckungsgleiche Fläche über der Kachel für langes Drücken.
            Box(
                Modifier
                    .matchParentSize()
                    .longPress(
                        onHold = remember(app, video) { UserListPushVideoSecond(app, video) },
                        onRemove = remember(video) { UserListRemoveItem(video, removeItem) },
                    ),
            )
        }
    }
}
