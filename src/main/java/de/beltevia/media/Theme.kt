package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Aktive Akzentfarbe als Compose-State: eine Änderung färbt alle Screens sofort um. */
object ThemeState {
    var accent: Color by mutableStateOf(THEMES[0].third)
}

// Zweite Schreibweisen derselben Werte (Definition in AppState.kt).
val background: Color get() = Background
val textMuted: Color get() = TextMuted
val Accent: Color get() = accent
