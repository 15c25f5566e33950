package de.beltevia.media.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the coroutine that works on the given suggestion for the suggestions list.
internal fun suggestionsScreenLaunch(
  scope: CoroutineScope,
  app: AppState,
  suggestion: Suggestion,
  statuses: MutableState<List<SuggestionOption>>,
  errorMessage: MutableState<String?>,
) {
  // Returns at once; the work lives only as long as the given scope, and its results reach the
  // screen only through the statuses and errorMessage states.
  scope.launch { suggestionsScreenEffect(app, suggestion, statuses, errorMessage) }
}

@Composable
internal fun SuggestionCard(
  suggestion: Suggestion,
  statuses: List<SuggestionOption>,
  onVote: () -> Unit,
  onEdit: () -> Unit,
  onWithdraw: () -> Unit,
  onZoom: (String) -> Unit,
  onAdminSaved: (Suggestion) -> Unit,
  onDeleted: () -> Unit,
) {
  val app = LocalApp.current
  Card(
    shape = RoundedCornerShape(8.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
  ) {
    // The card's ColumnScope receiver is passed on so the content lays out as the card's column
    // children.
    suggestionCardContent(suggestion, onVote, app, statuses, onAdminSaved, onDeleted, onZoom, onEdit, onWithdraw, this)
  }
}
