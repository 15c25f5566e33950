package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

private fun setStateValue(state: MutableState<String>, value: String) {
    // Compose tracks this write, so composables reading state may recompose.
    state.value = value
}
