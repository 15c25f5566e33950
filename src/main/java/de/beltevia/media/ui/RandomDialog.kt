package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/** Zufallsgenerator-Dialog: „Abspielen“. */
private val randomDialogPlay: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Abspielen") }

/** Zufallsgenerator-Dialog: „Abbrechen“. */
private val randomDialogCancel: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Abbrechen") }
