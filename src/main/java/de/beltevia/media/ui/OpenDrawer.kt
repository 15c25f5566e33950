/*
 * Opens the Material3 drawer, suspending until its open animation finishes.
 */
package de.beltevia.media.ui

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
