/*
 * Loops forever over pointer events. On each press with the secondary button, it consumes the
 * event's changes and calls onMenu.
 */
package de.beltevia.media.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Wartet auf Rechtsklicks, verbraucht sie und öffnet das Menü. */
private suspend fun AwaitPointerEventScope.awaitSecondaryClick(onMenu: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Consuming the changes stops other pointer handlers from also acting on this
            // right-click.
            event.changes.forEach { it.consume() }
            onMenu()
        }
    }
}
