/*
 * Renders one episode row in a lazy list. Invoking it with an index reads that episode, shows its
 * number in a fixed 32 dp column and its title in the remaining width. Tapping the row pushes the
 * admin video screen for the episode's id.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.TextMuted

internal class AdminMetaSeriesEpisodeItem(
    private val items: List<SegEpisode>,
    private val app: AppState,
    private val pad: Float,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the list access throws.
    val episode = items[index]
    Row(
        Modifier.fillMaxWidth()
            .clickable { app.nav.push(Screen.AdminVideo(episode.id)) }
            .padding(start = (pad + 22).dp, top = 10.dp, end = pad.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A null episode number shows a dash instead.
        Text((episode.episodeNumber?.toString() ?: "–"), Modifier.width(32.dp), color = TextMuted)
        Text(episode.title, Modifier.weight(1f))
    }
}
}
