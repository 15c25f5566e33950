/*
 * Renders one suggestion card inside a lazy list, showing a locally replaced copy instead of the
 * list entry when one exists for its id. Click handlers are remembered per suggestion and handed
 * to the card, and they write into the caller's shared mutable states for replacements, editing,
 * withdrawal, zoom and tick.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import kotlinx.coroutines.CoroutineScope

//  Card content for a single suggestion item index; a locally replaced version takes precedence.
@Composable
internal fun LazyItemScope.SuggestionItemContent(
    items: List<Suggestion>,
    index: Int,
    meta: SuggestionMeta?,
    coroutineScope: CoroutineScope,
    app: AppState,
    replaced: MutableState<Map<String, Suggestion>>,
    editing: MutableState<Suggestion?>,
    withdraw: MutableState<Suggestion?>,
    zoom: MutableState<String?>,
    tick: MutableState<Int>,
) {
    // The index must lie within items, or this lookup throws.
    val baseSuggestion = items[index]
    val suggestion = replaced.value[baseSuggestion.id] ?: baseSuggestion
    // A null meta yields an empty status list.
    val statusOptions = meta?.statuses.orEmpty()
    // Keyed on suggestion, so a new replacement rebuilds the handler around the current object.
    val onApply = remember(coroutineScope, app, suggestion) {
        VoteSuggestionClick(coroutineScope, app, suggestion, replaced)
    }
    val onStartEditing = remember(suggestion) { EditSuggestionClick(suggestion, editing) }
    val onWithdraw = remember(suggestion) { WithdrawSuggestionClick(suggestion, withdraw) }
    // Unkeyed handlers keep the state objects passed on first composition.
    val onZoomChanged = remember { SetZoomText(zoom) }
    val onClearReplacement = remember { ReplaceSuggestionEntry(replaced) }
    val onTickChanged = remember { IncrementTick(tick) }
    SuggestionCard(
        suggestion = suggestion,
        statuses = statusOptions,
        onVote = onApply,
        onEdit = onStartEditing,
        onWithdraw = onWithdraw,
        onZoom = onZoomChanged,
        onAdminSaved = onClearReplacement,
        onDeleted = onTickChanged,
    )
}
