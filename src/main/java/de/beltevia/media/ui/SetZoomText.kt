/*
 * Writes each received string into a nullable Compose state holding zoom text.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

class SetZoomText(
    private val zoom: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        zoom.value = value
    }
}
