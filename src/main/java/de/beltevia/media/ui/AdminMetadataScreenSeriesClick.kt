/*
 * A click handler that pushes the admin series screen for the captured series' id onto the app's
 * navigation stack.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.SeriesAdmin

internal class AdminMetadataScreenSeriesClick(
    private val app: AppState,
    private val s: SeriesAdmin,
) : () -> Unit {
    override fun invoke() {
                app.nav.push(Screen.AdminSeries(s.id))
            }
}
