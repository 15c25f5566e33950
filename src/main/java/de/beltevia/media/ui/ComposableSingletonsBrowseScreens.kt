/*
 * Keeps fixed German text and one icon as top-level composable lambdas, so every caller passes the
 * same instance instead of building a new lambda. Each receiver matches its slot: LazyItemScope
 * for list items, LazyGridItemScope for grid items, and none for plain content.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import de.beltevia.media.textMuted

internal val libraryHeaderItem: @Composable LazyItemScope.() -> Unit = { Header("Bibliotheken") }

internal val listsHeaderItem: @Composable LazyItemScope.() -> Unit = { Header("Meine Listen") }

/**
 * Single-line label: softWrap false with maxLines 1 clips long text instead of wrapping it.
 */
internal val newestText: @Composable () -> Unit = { Text("Neueste", softWrap = false, maxLines = 1) }

internal val alphaZText: @Composable () -> Unit = { Text("A–Z", softWrap = false, maxLines = 1) }

internal val unseenText: @Composable () -> Unit = { Text("Ungesehen", softWrap = false, maxLines = 1) }

internal val randomFilmText: @Composable () -> Unit = { Text("🎲 Zufallsfilm", softWrap = false, maxLines = 1) }

internal val favoritesHeader: @Composable LazyGridItemScope.() -> Unit = {
    Text("Favoriten", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
}

internal val searchHint: @Composable () -> Unit = { Text("Filme, Serien, Folgen, Personen") }

/**
 * A null contentDescription keeps screen readers from announcing the icon.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }

/**
 * The muted color comes from textMuted, not from the theme.
 */
internal val nothingFoundText: @Composable LazyGridItemScope.() -> Unit = { Text("Nichts gefunden.", color = textMuted) }
