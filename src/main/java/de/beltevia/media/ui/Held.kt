package de.beltevia.media.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Hält einen Wert als beobachtbaren Compose-State.
class Held<T>(initial: T) { var value by mutableStateOf(initial) }
