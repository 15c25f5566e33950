package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.beltevia.media.Screen
import de.beltevia.media.accent
import de.beltevia.media.api.EpisodeBrief
import de.beltevia.media.textMuted

/** Zeile einer Episode mit Vorschaubild, Titel, Dauer und Beschreibung. */
@Composable
private fun EpisodeRow(brief: EpisodeBrief, target: MenuTarget) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // At 16:9 the thumbnail is 240 × 135 dp on wide layouts and 150 × about 84 dp otherwise.
    val thumbW = if (layout.wide) 240.dp else 150.dp

    // Keyed on app and brief, so the lambda stays the same across recompositions and is rebuilt
    // only for a different episode.
    val onClick = remember(app, brief) { { app.nav.push(Screen.Episode(brief.id)) } }
    WithItemMenu(target, onClick) { mod ->
        Row(
            modifier = Modifier.fillMaxWidth().then(mod).padding(horizontal = layout.sidePadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 16:9-Thumbnail mit großem Play-Button in der Mitte und Fortschritt unten.
            Box(
                modifier = Modifier.width(thumbW).aspectRatio(16f / 9f).clip(RoundedCornerShape(4.dp)),
            ) {
                // Drawn first, so the play button, progress bar and badge stack on top of the
                // image.
                NetImage(brief.stillUrl, Modifier.fillMaxSize())
                // The circle has its own click handler, so tapping it opens the player instead of
                // the episode screen.
                val play = remember(app, brief) { { app.nav.push(Screen.Player(brief.id)) } }
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color(0x99000000))
                        .clickable(onClick = play),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "Abspielen", tint = Color.White)
                }
                val duration = brief.durationSeconds ?: 0.0
                // A missing duration becomes 0.0, which hides the bar and avoids dividing by zero.
                if (brief.positionSeconds > 0 && duration > 0) {
                    // Fraction watched, for example 600 s of 1800 s gives about 0.33.
                    val progress = remember(brief, duration) {
                        { (brief.positionSeconds / duration).toFloat() }
                    }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp),
                        color = accent,
                        trackColor = Color(0x55FFFFFF),
                    )
                }
                if (brief.watched) {
                    WatchedBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
                }
            }

            // Weight 1 gives the text the width left after the thumbnail and the 12 dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("${brief.episodeNumber}. ${brief.title}", fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // listOfNotNull drops a null duration or air date, so no stray separator appears.
                Text(
                    listOfNotNull(formatDuration(brief.durationSeconds), brief.aired).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = textMuted,
                )
                brief.description?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = textMuted, maxLines = if (layout.wide) 3 else 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
