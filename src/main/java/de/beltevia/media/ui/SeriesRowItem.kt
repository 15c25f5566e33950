package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.beltevia.media.AppState
import de.beltevia.media.api.SeriesAdmin

/**
 * `itemContent`-Lambda für die Serienliste — siehe [VideoRowItem].
 */
class SeriesRowItem(
    private val items: List<SeriesAdmin>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
            val series = items[index]
            // Nulls are dropped; e.g. year 2019, 3 seasons, 30 episodes, no library, no ID gives
            // "Serie · 2019 · 3 Staffeln, 30 Folgen · ohne TheTVDB-ID".
            val meta = listOfNotNull(
                "Serie",
                series.year?.toString(),
                "${series.seasonCount} Staffeln, ${series.episodeCount} Folgen",
                series.libraryName,
                if (series.status == "pending") "Warteschleife" else null,
                series.tvdbId?.let { "TheTVDB $it" } ?: "ohne TheTVDB-ID",
            ).joinToString(" · ")
            // onOpen merken, solange sich app und Serie nicht ändern
            // Opens the admin series screen for this series.
            val onOpen = remember(app, series) { AdminMetadataScreenSeriesClick(app, series) }
            MetaRow(series.title, meta, series.folderPath, series.posterUrl, onOpen)
    }
}
