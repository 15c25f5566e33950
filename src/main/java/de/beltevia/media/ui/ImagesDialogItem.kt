/*
 * Draws one image-type chip as a lazy-list item. Chip i shows as selected when its key matches the
 * shared typeState. A click writes that key into typeState, and the label shows the display name
 * with the number of candidates for that key in d.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.beltevia.media.api.ImageCandidate

/**
 * Ein auswählbarer Bildtyp als Chip (FilterChip, Material 3).
 */
internal class ImagesDialogItem(
    private val items: List<String>,
    private val typeState: MutableState<String>,
    private val d: Map<String, List<ImageCandidate>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        // Every chip compares against the same typeState.
        val selected = typeState.value == s
        // onClick je Typ gemerkt.
        val onClick = remember(s) {
            { typeState.value = s }
        }
        // For example, a key with three candidates in d gets a label like "Name (3)". A key
        // missing from d shows (0).
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = {
                Text("${IMAGE_LABEL[s] ?: s} (${d[s]?.size ?: 0})")
            },
        )
    }
}
