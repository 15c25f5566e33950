package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.beltevia.media.textMuted

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.detailScaffoldItem(
    posterUrl: String?, title: String, facts: List<String>,
    tags: List<String>, description: String?,
    subtitle: String? = null,
    layoutInfo: LayoutInfo, landscape: Boolean, horizontalPadding: Dp,
    onIssueReport: (() -> Unit)? = null,
    issueButtonLabel: String? = null,
    content: @Composable () -> Unit
) {
    // Poster height follows from width and aspect. Wide landscape is 320dp at 16:9, giving 180dp
    // tall. Narrow portrait is 110dp at 2:3, giving 165dp tall.
    val posterWidthDp  = when {
        landscape && layoutInfo.wide -> 320
        landscape                    -> 200
        layoutInfo.wide              -> 200
        else                         -> 110
    }
    val posterAspect = if (landscape) 16f / 9f else 2f / 3f

    // Subtitle, title, facts and tag chips; shown beside the poster or on its own
    val header: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            subtitle?.let {
                Text(
                    it,
                    color = textMuted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                )
            }
            Text(
                title,
                style = if (layoutInfo.wide) androidx.compose.material3.MaterialTheme.typography.headlineMedium else androidx.compose.material3.MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            facts.forEach {
                Text(
                    it,
                    color = textMuted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                )
            }
            // An empty FlowRow would still be a Column child and add a stray 6dp gap, so it is
            // skipped when there are no tags.
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    tags.forEach { tag ->
                        AssistChip(
                            onClick = {},
                            label = {
                                Text(
                                    tag,
                                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    // The whole column is lifted 48dp so the poster overlaps whatever sits above this item. The
    // header's 52dp top padding offsets that lift, leaving its text 4dp below the item's normal
    // top.
    Column(modifier = Modifier.offset(y = (-48).dp).padding(horizontal = horizontalPadding)) {
        // On narrow landscape no poster is drawn, and the header takes the full width instead.
        if (!layoutInfo.wide && landscape) {
            header(Modifier.fillMaxWidth().padding(top = 52.dp))
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                NetImage(
                    posterUrl,
                    modifier = Modifier
                        .width(posterWidthDp.dp)
                        .aspectRatio(posterAspect)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                )
                // The weight gives the header whatever width is left after the poster and the 16dp
                // gap.
                header(Modifier.weight(1f).padding(top = 52.dp))
            }
        }

        Spacer(Modifier.height(14.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Caller content wraps onto new lines with 10dp horizontal and 8dp vertical spacing.
            content()
        }

        description?.let {
            // Because this state is remembered inside the null check, it is dropped when
            // description becomes null. A later description starts collapsed again.
            var expanded by remember { mutableStateOf(false) }

            // Collapsed text stops at 6 lines with an ellipsis. Tapping toggles between that and
            // unlimited lines.
            Text(
                text = it,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(top = 14.dp)
                    .clickable { expanded = !expanded },
                maxLines = if (expanded) Int.MAX_VALUE else 6,
                overflow = TextOverflow.Ellipsis
            )
        }


        // The report row is shown only when a callback is supplied.
        onIssueReport?.let { onClick ->
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = issueButtonLabel ?: "Etwas fehlt?",
                    color = textMuted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )

                TextButton(onClick = onClick) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Fehler melden"
                    )
                }

            }
        }
    }

}
