/*
 * Animates a lazy list scroll by step pixels, backwards when left is true.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun arrowScrollAction(state: LazyListState, left: Boolean, step: Float) {
    state.animateScrollBy(if (left) -step else step)
}
