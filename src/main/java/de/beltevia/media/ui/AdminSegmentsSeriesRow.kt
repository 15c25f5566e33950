/*
 * Draws one series of the overview as a clickable block that pushes its detail screen onto
 * app.nav. Below the title comes a summary line, then a thin bar whose filled width is the share
 * of episodes with an intro.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.textMuted

/** Eine Serien-Zeile: Titel, Folgen-Summary + Abdeckungsbalken. */
@Composable
internal fun LazyItemScope.SeriesRow(s: SegmentsOverview, app: AppState) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { app.nav.push(Screen.AdminSegmentsSeries(s.id, s.title)) }
            .padding(horizontal = LocalLayout.current.sidePadding, vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // A marker is appended only when locked, and the warning with its count only when
        // suspicious is above zero.
        Text(
            s.title + (if (s.locked) " \uD83D\uDD12" else "") +
                (if (s.suspicious > 0) "  \u26A0 ${s.suspicious}" else ""),
            fontWeight = FontWeight.SemiBold,
        )
        // While some episodes are unchecked, the second count shows those instead of credits, e.g.
        // 10 episodes, 7 checked, 6 with intro gives "library · 6/10 Intro · 3 ungeprüft".
        Text(
            "${s.library} \u00b7 " + if (s.checked < s.episodes)
                "${s.withIntro}/${s.episodes} Intro \u00b7 ${s.episodes - s.checked} ungepr\u00fcft"
            else "${s.withIntro}/${s.episodes} Intro \u00b7 ${s.withCredits}/${s.episodes} Abspann",
            color = textMuted, style = MaterialTheme.typography.bodySmall,
        )
        // The guard avoids 0/0, which yields NaN as a float; 6 of 10 gives 0.6, so the inner box
        // fills 60% of the width.
        val coverage = if (s.episodes > 0) s.withIntro.toFloat() / s.episodes else 0f
        Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp)
            .background(Color(0x22FFFFFF))) {
            Box(Modifier.fillMaxWidth(coverage).height(3.dp)
                .background(Color(0xFF33AA77)))
        }
    }
}
