/*
 * Renders the episode at a list index as an EpisodeRow whose MenuTarget of kind "episode" carries
 * the episode's id and watched flag with its series and season, titled series title, a middle dot,
 * then episode title.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.beltevia.media.api.EpisodeBrief
import de.beltevia.media.api.Season

internal class SeasonScreenEpisodeItem(
  private val episodes: List<EpisodeBrief>,
  private val season: Season,
  private val seriesId: String,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // index must lie within episodes, or the lookup throws.
    val ep: EpisodeBrief = episodes[index]
    EpisodeRow(
      brief = ep,
      target = MenuTarget(
        kind = "episode",
        id = ep.id,
        title = "${season.series.title} · ${ep.title}",
        seriesId = seriesId,
        seriesTitle = season.series.title,
        seasonNumber = season.number,
        watched = ep.watched,
      ),
    )
  }
}
