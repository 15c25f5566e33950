/*
 * Renders one row of a radio-button picker list from the key/label pair at the given index,
 * marking it selected when the key equals selected. Tapping anywhere on the row runs a
 * TrackSelectAction built from the sheet, controller, key, snapshot and close callback. The scope
 * parameter is not used.
 */
package de.beltevia.media.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.beltevia.media.PlayerSnapshot

/** Item-Composable für den Track/Quality-Picker-Dialog (Radio-Button). */
class TrackDialogItemContent(
    private val items: List<Pair<String, String>>,
    private val which: Sheet,
    private val ctl: PlayerController,
    private val snapshot: PlayerSnapshot,
    private val onClose: () -> Unit,
    private val selected: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid index into items. The key is compared with selected; the label is only
        // displayed.
        val (key, label) = items[index]
        // remember reuses one action across recompositions while all five inputs stay equal;
        // changing any of them builds a new action.
        val onClick = remember(which, ctl, key, snapshot, onClose) {
            TrackSelectAction(which, ctl, key, snapshot, onClose)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick,
                )
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onClick null the radio button handles no taps itself, so the row's clickable
            // handles every tap.
            RadioButton(selected = key == selected, onClick = null)
            Spacer(Modifier.size(8.dp))
            Text(label)
        }
    }
}
