package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.Wish

/**
 * Löscht eine Liste von Wishes.
 *   - ist `abo` gesetzt, `keep` aus und `all` an, wird `abo` mitgelöscht, falls es nicht schon in der Liste ist
 *   - ist `keep` an, wird der Eintrag mit der Id von `abo` mit "?keep_future=true" gelöscht
 */
internal class WishBatchDelete(
    private val items: List<Wish>,
    private val abo: Wish?,
    private val all: Boolean,
    private val admin: Boolean,
    private val keepDelegate: MutableState<Boolean>,
    private val app: AppState,
) {

    suspend operator fun invoke() {
        val hier = items.toMutableList()
        // The id comparison keeps `abo` from being deleted twice when the list already holds it.
        if (abo != null && !keepDelegate.value && all && abo.id !in hier.map { it.id }) hier.add(abo)
        val lokalBase = if (admin) "/api/admin/wishes" else "/api/wishes"
        for (w in hier) {
            // Only the item whose id matches `abo` gets keep_future. Every other item is deleted
            // plainly, even with keep on.
            val zukunft = abo != null && keepDelegate.value && w.id == abo.id
            app.api.delete("$lokalBase/${w.id}${if (zukunft) "?keep_future=true" else ""}")
        }
    }
}
