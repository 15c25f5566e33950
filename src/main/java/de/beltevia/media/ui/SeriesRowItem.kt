package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import de.beltevia.media.AppState
import de.beltevia.media.api.SeriesAdmin

/**
 * `itemContent`-Lambda für die Serienliste — siehe [VideoRowItem].
 */
class SeriesRowItem(
    private val items: List<SeriesAdmin>,
    private val app: AppState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Same change bits as in VideoRowItem: 4/2 for scope, 32/16 for index.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Neu zeichnen nur, wenn sich Scope oder Index geändert haben
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val series = items[index]
            composer.startReplaceGroup(-1199481674)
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
            val invalid = composer.changedInstance(app) or composer.changed(series)
            var remembered = composer.rememberedValue()
            // Composer.Empty marks the first run; the lambda is rebuilt then, or when app or
            // series changed.
            if (invalid || remembered === Composer.Empty) {
                // Opens the metadata screen targeting this series.
                remembered = { app.screen = Screen.ADMIN_METADATA; app.adminMetaTarget = MetaTarget.SERIES(series) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = remembered as () -> Unit
            MetaRow(series.title, meta, series.folderPath, series.posterUrl, onOpen, composer, 0)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }
}
