/*
 * Maps titles to an initial-letter bucket and draws a vertical strip that turns taps and drags
 * into letter jumps. alphaLetterOf uppercases the first non-blank character, folds the listed
 * accented capitals to base letters, and sends anything else to "#". AlphaIndex splits its
 * measured height evenly across the 27 entries of ALPHA_LETTERS. It maps a touch y to one entry
 * and reports it only when it changes and is in available.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.beltevia.media.accent
import de.beltevia.media.textMuted

/** #-Bucket (Ziffern/Symbole) + Buchstaben A–Z. */
val ALPHA_LETTERS = listOf("#") + ('A'..'Z').map { it.toString() }

// Nur häufige, explizite Umlaut-/Sonderzeichen falten (keine breite Diakritik-
// Logik). Großgeschrieben, da das erste Zeichen vorher großgeschrieben wird.
private val FOLD = mapOf(
    'Ä' to 'A', 'Á' to 'A', 'À' to 'A', 'Â' to 'A', 'Å' to 'A',
    'Ö' to 'O', 'Ó' to 'O', 'Ò' to 'O', 'Ô' to 'O',
    'Ü' to 'U', 'Ú' to 'U', 'Ù' to 'U', 'Û' to 'U',
    'É' to 'E', 'È' to 'E', 'Ê' to 'E',
    'Í' to 'I', 'Ì' to 'I', 'Î' to 'I',
    'Ñ' to 'N', 'Ç' to 'C', 'ẞ' to 'S',
)

/** Ermittelt den Anfangsbuchstaben-Bucket für einen sortTitle. */
fun alphaLetterOf(sortTitle: String): String {
    // Empty or whitespace-only titles fall back to "#".
    val first = sortTitle.trimStart().firstOrNull()?.uppercaseChar() ?: return "#"
    // Characters missing from FOLD pass through unchanged, so 'Ø' ends up in "#".
    val folded = FOLD[first] ?: first
    return if (folded in 'A'..'Z') folded.toString() else "#"
}

/**
 * Fast-Jump-Leiste. Antippen/Ziehen meldet den Buchstaben per [onLetter].
 * Leere Buchstaben (nicht in [available]) werden gedimmt dargestellt.
 */
@Composable
fun AlphaIndex(
    available: Set<String>,
    current: String?,
    onLetter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 1 so pick never divides by zero before the first measurement; onSizeChanged keeps
    // it at least 1.
    var heightPx by remember { mutableIntStateOf(1) }
    // Index of the last pick; -1 means none, so the next pick always counts as new.
    var lastIdx by remember { mutableIntStateOf(-1) }

    fun pick(y: Float) {
        // Example: height 540 px, y 100 gives 100/540*27 = 5.0, index 5, "E". A drag above or
        // below the strip clamps to "#" or "Z".
        val idx = ((y / heightPx) * ALPHA_LETTERS.size).toInt().coerceIn(0, ALPHA_LETTERS.lastIndex)
        // A drag that stays within one letter's band calls onLetter only once.
        if (idx == lastIdx) return
        lastIdx = idx
        val letter = ALPHA_LETTERS[idx]
        // Dimmed letters still update lastIdx but report nothing.
        if (letter in available) onLetter(letter)
    }

    Column(
        modifier
            .width(26.dp)
            .fillMaxHeight()
            .padding(vertical = 6.dp)
            .onSizeChanged { heightPx = it.height.coerceAtLeast(1) }
            .pointerInput(available) {
                // Keyed on available so the handler restarts with the new set; resetting lastIdx
                // lets a repeat tap on the same letter report again.
                detectTapGestures(onTap = { lastIdx = -1; pick(it.y) })
            }
            .pointerInput(available) {
                detectVerticalDragGestures(
                    onDragStart = { lastIdx = -1; pick(it.y) },
                    onDragEnd = { lastIdx = -1 },
                    onVerticalDrag = { change, _ -> pick(change.position.y) },
                )
            },
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ALPHA_LETTERS.forEach { letter ->
            val has = letter in available
            // weight(1f) gives every letter an equal band, matching the even split that pick
            // assumes.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    letter,
                    color = when {
                        // The current letter wins over the available and dimmed styles.
                        letter == current -> accent
                        has -> Color(0xFFE6E6E6)
                        else -> textMuted.copy(alpha = 0.35f)
                    },
                    fontSize = 11.sp,
                    fontWeight = if (letter == current) FontWeight.ExtraBold else FontWeight.Medium,
                )
            }
        }
    }
}
