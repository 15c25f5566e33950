/*
 * Renders one lazy-list row as a SessionCard, giving each session a remembered CommandHandler that
 * receives the shared commandState.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.beltevia.media.api.PlaySession

/** [itemContent] der Sitzungsliste: merkt sich pro Sitzung einen [CommandHandler] und zeigt die [SessionCard]. */
internal class SessionCardItem(
    private val items: List<PlaySession>,
    private val commandState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val session = items[i]
        // This is keyed on session, so a different session at this index gets a fresh handler.
        val handler = remember(session) { CommandHandler(session, commandState) }
        SessionCard(session, handler)
    }
}
