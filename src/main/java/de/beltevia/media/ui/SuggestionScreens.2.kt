package de.beltevia.media.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.accent
import de.beltevia.media.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits the suggestion header, then either an empty-state card or one card per suggestion. All
 * filter state is owned by the caller and only written here.
 */
private fun LazyListScope.suggestionsScreenItems(
    list: List<Suggestion>,
    ideaOpen: MutableState<Boolean>,
    selectedFilter: MutableState<String>,
    meta: SuggestionMeta?,
    flagOne: MutableState<Boolean>,
    flagTwo: MutableState<Boolean>,
    scope: CoroutineScope,
    appState: AppState,
    extra6: MutableState<Any?>,
    extra7: MutableState<Any?>,
    extra8: MutableState<Any?>,
    extra9: MutableState<Any?>,
    extra10: MutableState<Any?>,
) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Vorschläge", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = accent)
                    Text("Du hast eine Idee, wie Sternwerk Studio oder die Apps besser werden? Schlag sie hier vor. Gefällt dir ein Vorschlag, gib ihm ein +1 – so sehen wir, was am meisten gewünscht wird.", color = textMuted)
                    Button(onClick = { ideaOpen.value = true }) { Icon(Icons.Filled.Lightbulb, null); Spacer(Modifier.width(8.dp)); Text("Neuen Vorschlag machen") }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // This chip and the area chips write the same state, so picking one
                        // deselects the others.
                        FilterChip(selected = selectedFilter.value == "", onClick = { selectedFilter.value = "" }, label = { Text("Alle") })
                        // With no meta or no areas, only the first chip is shown.
                        meta?.areas?.forEach { opt ->
                            FilterChip(selected = selectedFilter.value == opt.id, onClick = { selectedFilter.value = opt.id }, label = { Text(opt.label) })
                        }
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // These two chips are opposite views of one boolean. The top chip below
                        // toggles on its own and can combine with either.
                        FilterChip(selected = !flagOne.value, onClick = { flagOne.value = false }, label = { Text("Alle") })
                        FilterChip(selected = flagOne.value, onClick = { flagOne.value = true }, label = { Text("Meine Vorschläge") })
                        FilterChip(selected = flagTwo.value, onClick = { flagTwo.value = !flagTwo.value }, label = { Text("Top-Vorschläge") })
                    }
                }
            }
            // The header item is always emitted, so an empty list still shows the filters above
            // this card.
            if (list.isEmpty()) item { Card { Text("Noch keine Vorschläge.", Modifier.padding(18.dp), color = textMuted) } }
            // Keys must be unique ids, because duplicate keys make the lazy list throw. Each tap
            // launches a new coroutine in the caller's scope, so repeated taps can run in
            // parallel.
            items(list, key = { it.id }) { s -> SuggestionCard(s, meta, { scope.launch { appState.suggestionVote(s.id) } }) { e -> scope.launch { appState.suggestionSetStatus(s.id, e) } } }
}
