package de.beltevia.media

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * True while the app is in the foreground.
 */
object AppVisibility {
    /**
     * Starts true, so reads before the first onStart treat the app as foreground.
     */
    val visible = MutableStateFlow(true)
}
