package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/** Button-Inhalt: „Admin-Bereich“. */
private val profileAdminArea: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Admin-Bereich") }

/** Outlined-Button-Inhalt: Vorschläge. */
private val profileSuggestions: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("💡 Vorschläge – Ideen für Beltevia Media und die Apps") }

/** „Nach Updates suchen“ */
private val profileCheckUpdates: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Nach Updates suchen") }

/** „Versionsgeschichte“ */
private val profileVersionHistory: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Versionsgeschichte") }

/** Hochpfeil. */
private val profileUpArrow: @androidx.compose.runtime.Composable () -> Unit = { Text("▲") }

/** Pfeil runter. */
private val profileDownArrow: @androidx.compose.runtime.Composable () -> Unit = { Text("▼") }

/** „Zurücksetzen (nach Name)“ */
private val profileResetByName: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Zurücksetzen (nach Name)") }
