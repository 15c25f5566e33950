/*
 * Shows one cast member in a lazy row as an 84 dp wide column, with a rounded photo above the
 * name.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.beltevia.media.api.CastMember

/** Darsteller-Karte in der Besetzung-Zeile: Foto + Name (2 Zeilen). */
@Composable
internal fun LazyItemScope.CastMemberItem(items: List<CastMember>, index: Int) {
    // The index must be within items, or this lookup throws.
    val c = items[index]
    Column(Modifier.width(84.dp)) {
        // The photo is 84 by 112 dp, a portrait box as wide as the column.
        NetImage(c.image, Modifier.size(84.dp, 112.dp).clip(RoundedCornerShape(6.dp)))
        // A null name shows as empty text, and longer names are cut with an ellipsis after two
        // lines.
        Text(
            c.name.orEmpty(), style = MaterialTheme.typography.bodySmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
