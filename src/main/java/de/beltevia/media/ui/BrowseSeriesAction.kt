/*
 * A no-argument callback that, when invoked, pushes a Screen.AdminMetaSeries built from this
 * series' id and title onto app.nav.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.SeriesAdmin

internal class BrowseSeriesAction(
    private val app: AppState,
    private val s: SeriesAdmin,
) : () -> Unit {
    override fun invoke() { app.nav.push(Screen.AdminMetaSeries(s.id, s.title)) }
}
