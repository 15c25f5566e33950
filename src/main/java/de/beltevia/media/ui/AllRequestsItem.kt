package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.textMuted
import de.beltevia.media.api.Wish
import de.beltevia.media.api.statusLabel
import de.beltevia.media.api.what

/**
 * Renders one wish group per lazy-list index, so the list's item count must equal items.size.
 */
internal class AllRequestsItem(
    private val items: List<WishGroup>,
    private val layout: LayoutInfo,
    private val app: AppState,
    private val filter: MutableState<String>,
    private val decide: MutableState<Wish?>,
) : @Composable LazyItemScope.(Int) -> Unit  {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        val w = g.first
        Row(
            Modifier.fillMaxWidth().padding(layout.sidePadding, 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed on w and app, so the click handler is rebuilt whenever the row shows a
            // different wish.
            NetImage(
                w.posterUrl,
                Modifier.width(56.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(4.dp)).clickable(onClick = remember(w, app) { PosterClick(w, app) }),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Null parts are dropped: title "X" with year 2020 gives "X (2020)", without a
                // year just "X".
                Text(listOfNotNull(w.title, w.year?.let { "($it)" }).joinToString(" "), fontWeight = FontWeight.SemiBold)
                val f = filter.value
                // "all" shows every entry. Any other filter keeps only matching entries, so a
                // group can show its title with no entry rows.
                g.entries.filter { f == "all" || allRequestsMatch(it, f) }.forEach { e ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Any status other than the three listed, including null, is shown in
                        // amber.
                        BadgeChip(Badge(statusLabel(e), when (e.status) { "available" -> Green; "approved" -> Blue; "declined" -> MaterialTheme.colorScheme.error; else -> Amber }))
                        // A null what(e) is dropped. A missing user name prints "–", e.g.
                        // "automatisch von – · <day>".
                        Text(
                            listOfNotNull(what(e), (if (e.autoCreated) "automatisch " else "") + "von " + (e.userName ?: "–") + " · " + day(e.createdAt)).joinToString(" · "),
                            color = textMuted,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // A null me counts as non-admin and shows no decision buttons.
                    if (app.me?.isAdmin() == true) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { DecisionButtons(e, decide) }
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(horizontal = layout.sidePadding), color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
