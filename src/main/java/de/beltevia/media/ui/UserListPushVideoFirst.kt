/*
 * Click handler that pushes the detail screen matching a list entry's media type, using the entry
 * id.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.ListVideo

/** Öffnet das passende Detail für einen Listen-Eintrag. */
internal class UserListPushVideoFirst(
    private val app: AppState,
    private val video: ListVideo,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(
            when (video.mediaType) {
                "episode" -> Screen.Episode(video.id)
                "series" -> Screen.Series(video.id)
                else -> Screen.Movie(video.id)
            },
        )
    }
}
