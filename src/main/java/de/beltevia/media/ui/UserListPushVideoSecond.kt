/*
 * Pushes an episode, series or movie screen for a list entry, chosen by its media type and given
 * the entry id.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.ListVideo

internal class UserListPushVideoSecond(
    private val app: AppState,
    private val video: ListVideo,
) : () -> Unit {
    override fun invoke() {
        // Unmatched media types fall back to Screen.Movie.
        app.nav.push(
            when (video.mediaType) {
                "episode" -> Screen.Episode(video.id)
                "series" -> Screen.Series(video.id)
                else -> Screen.Movie(video.id)
            },
        )
    }
}
