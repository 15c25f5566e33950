/*
 * Click callback that writes this selector's key into the shared type state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

internal class ImageTypeSelector(
    private val k: String,
    private val type: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        type.value = k
    }
}
