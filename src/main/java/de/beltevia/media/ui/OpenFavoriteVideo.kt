/*
 * A click handler that pushes the screen matching a favorite's media type: series and episode get
 * their own screens, and any other type opens as a movie.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.FavoriteVideo

internal class OpenFavoriteVideo(
    private val app: AppState,
    private val video: FavoriteVideo,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(
            when (video.mediaType) {
                "series" -> Screen.Series(video.videoId)
                "episode" -> Screen.Episode(video.videoId)
                else -> Screen.Movie(video.videoId)
            },
        )
    }
}
