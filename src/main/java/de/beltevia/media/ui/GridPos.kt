package de.beltevia.media.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Merkt sich Seite + Seitenzahl als beobachtbaren Compose-State.
class GridPos { var page by mutableStateOf(0); var total by mutableStateOf(1) }
