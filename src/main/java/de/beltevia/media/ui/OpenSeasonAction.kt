/*
 * Pushes the season screen for one season of a series onto the app's navigation stack when
 * invoked, so it can serve as a click handler.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.SeasonBrief
import de.beltevia.media.api.Series

/** Opens the season screen for [brief] of [series]. */
internal class OpenSeasonAction(
    private val app: AppState,
    private val series: Series,
    private val brief: SeasonBrief,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(Screen.Season(series.id, brief.number))
    }
}
