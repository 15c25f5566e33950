/*
 * Click handler object: invoking it pushes an Episode screen for the held episode's id onto the
 * app's navigation stack.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.PersonEpisode

class OpenEpisodeAction(
    private val app: AppState,
    private val e: PersonEpisode,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(Screen.Episode(e.id))
    }
}
