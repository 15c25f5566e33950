/*
 * Renders one branding slot inside a lazy list: it reads the slot's current value from the
 * branding JSON, shows either an image preview or a muted placeholder, and offers a button to pick
 * or replace an image. When a value exists, it also offers a remove button. Picking writes the
 * slot key into the shared slotToUpload state before calling pickBranding. Removal is handed to
 * AdminBrandingDeleteClick together with the coroutine scope, app state and tick counter.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Ein Branding-Slot: Label, Vorschau (falls gesetzt), Bild waehlen, loeschen.
 */
@Composable
internal fun LazyItemScope.AdminBrandingItem(
    slot: Map.Entry<String, String>,
    currentBranding: JsonObject,
    pickBranding: () -> Unit,
    slotToUpload: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    app: AppState,
    tick: MutableState<Int>,
) {
    val (key, label) = slot
    // A JSON null is a JsonPrimitive whose content is "null", so the takeIf filters it out. For
    // example, {"logo": null} gives current == null, as does a missing key or a non-primitive
    // value.
    val current = (currentBranding[key] as? JsonPrimitive)?.content?.takeIf { it != "null" }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontWeight = FontWeight.SemiBold)
        if (current != null) {
            Box(
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF1C1C1C)),
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.Fit keeps the whole image visible inside the fixed 120dp-high box,
                // with 6dp padding on all sides.
                NetImage(current, Modifier.fillMaxSize().padding(6.dp), ContentScale.Fit)
            }
        } else {
            Text("nicht gesetzt", color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            NOutlinedButton(
                onClick = remember(key, pickBranding) {
                    {
                        // The key is stored before the picker is launched, so the shared state
                        // already names the target slot when an image comes back. All slots share
                        // this one state, and the last click wins.
                        slotToUpload.value = key
                        pickBranding()
                    }
                },
                content = {
                    Text(if (current != null) "Bild ersetzen" else "Bild wählen")
                },
            )
            if (current != null) {
                TextButton(
                    onClick = remember(scope, app, key) {
                        // AdminBrandingDeleteClick returns the click handler itself. It is
                        // remembered per scope, app and key, and it is also given the tick state.
                        AdminBrandingDeleteClick(scope, app, key, tick)
                    },
                    content = { Text("Entfernen", color = Color(0xFFB91C1C)) },
                )
            }
        }
    }
}
