/*
 * Renders one episode from a person's episode list as a clickable grid row, with a 16:9 still
 * image beside the title and a muted detail line. Each instance holds the episode list, app state
 * and layout info, and the grid calls it with an index to draw that entry. A click opens the
 * episode through OpenEpisodeAction.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.api.PersonEpisode
import de.beltevia.media.textMuted

class PersonEpisodeGridItem(
    private val items: List<PersonEpisode>,
    private val app: AppState,
    private val layout: LayoutInfo
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws here, so the grid's item count has to match items.size.
        val episode = this.items[index]
        // The click action is remembered with app and episode as keys, so a new one is built only
        // when either of them changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(this.app, episode) { OpenEpisodeAction(this.app, episode) })
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The width comes from layout.wide and the height from the 16:9 ratio, so 200dp wide
            // gives 112.5dp and 130dp gives about 73dp.
            NetImage(
                episode.stillUrl,
                Modifier
                    .width(if (layout.wide) 200.dp else 130.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(4.dp))
            )
            // weight(1f) gives the text column the width left over after the image and the 12dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = episode.title,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // listOfNotNull drops a null role. For example, series S, season 2, episode 5
                // shows "S · Staffel 2, Folge 5", and a role of Host appends " · Host".
                Text(
                    text = listOfNotNull(
                        episode.seriesTitle + " · Staffel " + episode.seasonNumber + ", Folge " + episode.episodeNumber,
                        episode.role
                    ).joinToString(" · "),
                    color = textMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
