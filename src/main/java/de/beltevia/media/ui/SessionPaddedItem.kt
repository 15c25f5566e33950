/*
 * Renders one lazy-list row inside Padded as a single small, muted text line that summarizes a
 * session.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.beltevia.media.api.PlaySession
import de.beltevia.media.textMuted

/** [itemContent]: zeigt Titel, E-Mail und Endgrund einer Sitzung in [Padded] an. */
internal class SessionPaddedItem(private val items: List<PlaySession>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val session = items[i]
        Padded {
            // A null endReason becomes an empty string, so the line then ends with a trailing
            // separator and space.
            Text(
                "${session.title} · ${session.email} · ${session.endReason ?: ""}",
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
