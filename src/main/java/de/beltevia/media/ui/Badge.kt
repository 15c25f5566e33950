package de.beltevia.media.ui

import androidx.compose.ui.graphics.Color

/**
 * Pairs a label with its Compose color; as a data class, equality compares both values.
 */
internal data class Badge(val label: String, val color: Color)
