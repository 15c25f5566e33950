package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

// Springt zum ersten Eintrag des gewählten Buchstabens; bei A–Z-Sortierung wird die Auswahl danach zurückgesetzt.
internal suspend fun scrollToPendingLetter(
    firstIndex: Map<String, Int>,
    pendingLetter: MutableState<String?>,
    gridState: LazyGridState,
    sortAz: MutableState<Boolean>,
) {
    val letter = pendingLetter.value ?: return
    // A letter with no entry in firstIndex causes no scroll.
    firstIndex[letter]?.let { gridState.scrollToItem(it) }
    // Outside A–Z sorting the letter stays pending, so a later call tries again.
    if (sortAz.value) pendingLetter.value = null
}
