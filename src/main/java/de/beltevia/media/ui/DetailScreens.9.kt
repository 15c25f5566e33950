package de.beltevia.media.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.Season

// Adds the season's episode list to a lazy list scope: a bold "Folgen" heading
// followed by one item per episode, keyed by the episode id.
private fun LazyListScope.seasonEpisodes(season: Season, info: LayoutInfo, folder: String) {
    item {
        Text("Folgen", fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = info.sidePadding, vertical = 6.dp))
    }
    // Keys must be unique across the whole list, so two episodes with the same id make Compose
    // throw; stable keys keep each row's state when episodes reorder.
    items(season.episodes, key = { it.id }) { ep ->
        EpisodeRow(ep, season, folder)
    }
}
