/*
 * A RowScope label lambda for a confirm button's content slot.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val confirmButtonText: @Composable RowScope.() -> Unit = { Text("Alles klar") }
