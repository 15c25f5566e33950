package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.beltevia.media.textMuted

/**
 * The RowScope receiver fits Button content slots; the muted color is the only difference from
 * removeEntryLabel.
 */
val removeButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Entfernen", color = textMuted) }

val cancelButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Abbrechen") }

/**
 * With no receiver, this fits text field label and placeholder slots, not button content.
 */
val newPinLabel: @Composable (() -> Unit) =
    { Text("Neue PIN") }

val removeEntryLabel: @Composable (RowScope.() -> Unit) =
    { Text("Entfernen") }

val switchButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Wechseln") }

val logoutButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Abmelden") }

val addAccountButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("＋ Weiteres Konto hinzufügen") }

val digitsHint: @Composable (() -> Unit) =
    { Text("4 Ziffern") }
