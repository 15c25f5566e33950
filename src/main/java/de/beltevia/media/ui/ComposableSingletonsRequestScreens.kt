/*
 * Holds ready-made composable lambdas for the request screens: German tab, button and field
 * labels, search icons and two lazy-list items. Each value is built once, when the object is first
 * used, so every caller gets the same lambda instance. The receiver type shows which slot each one
 * fits. RowScope lambdas fit content slots that run inside a Row, plain lambdas fit receiver-less
 * slots such as a text field label, and LazyItemScope lambdas fit lazy list items.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the request screens.
internal object ComposableSingletonsRequestScreens {
  /**
   * The RowScope receiver lets this lambda be passed straight to a Row-scoped content parameter,
   * such as a Material 3 Button's content, without wrapping.
   */
  internal val moviesLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Filme")
  }

  internal val seriesLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Serien")
  }

  internal val myRequestsLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Meine Anfragen")
  }

  internal val allRequestsLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Alle Anfragen")
  }

  /**
   * No receiver, so it fits composable slots declared as plain () -> Unit, such as a text field
   * label or placeholder.
   */
  internal val searchTitleLabel: @Composable() (() -> Unit) = {
    Text(text = "Film oder Serie suchen")
  }

  /**
   * The null content description marks the icon as decorative, so accessibility services do not
   * announce it separately.
   */
  internal val homeSearchIcon: @Composable() (() -> Unit) = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
  }

  internal val allGenresText: @Composable() (() -> Unit) = {
    Text(text = "Alle Genres")
  }

  /**
   * The icon, a 6 dp gap and the text run left to right inside the caller's Row. Changing the
   * Spacer width changes only the gap between icon and text.
   */
  internal val openInStreamhausLabel: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "In Streamhaus öffnen")
  }

  internal val requestImprovementLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Verbesserung anfragen")
  }

  internal val trailerLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Trailer ↗")
  }

  /**
   * An empty 24 dp tall lazy-list item that adds blank space wherever the caller places it in the
   * list.
   */
  internal val bottomSpacerItem: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  internal val requestLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Anfragen")
  }

  /**
   * This lambda and the other Abbrechen lambdas below show the same text but are separate
   * instances. Editing one text does not change the others.
   */
  internal val requestCancelLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val myselfText: @Composable() (() -> Unit) = {
    Text(text = "mich selbst")
  }

  internal val noteLabel: @Composable() (() -> Unit) = {
    Text(text = "Anmerkung (freiwillig)")
  }

  /**
   * Same text as approveLabel further down, kept as a distinct value so each can change on its
   * own.
   */
  internal val confirmApproveLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Annehmen")
  }

  internal val confirmDeclineLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ablehnen")
  }

  internal val confirmFulfillLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Erfüllt")
  }

  internal val confirmReopenLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Wieder öffnen")
  }

  internal val deleteLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Löschen")
  }

  internal val withdrawLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Zurückziehen")
  }

  internal val watchLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ansehen")
  }

  internal val requestFutureSeasonsLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Künftige Staffeln automatisch anfragen")
  }

  internal val deleteCancelLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  /**
   * A receiver-less field label. It differs from noteLabel only in its text.
   */
  internal val userNoteLabel: @Composable() (() -> Unit) = {
    Text(text = "Hinweis an den Nutzer (freiwillig)")
  }

  internal val decisionCancelLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val approveLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Annehmen")
  }

  internal val declineLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ablehnen")
  }

  internal val fulfillLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Erfüllt")
  }

  internal val reopenLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Wieder öffnen")
  }

  internal val titleOrEmailLabel: @Composable() (() -> Unit) = {
    Text(text = "Titel oder E-Mail")
  }

  /**
   * Same icon and settings as homeSearchIcon, but a separate instance.
   */
  internal val allRequestsSearchIcon: @Composable() (() -> Unit) = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
  }

  internal val checkNowLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Jetzt prüfen")
  }

  /**
   * Takes the full item width at a fixed 80 dp height, passed as the modifier to Loading.
   */
  internal val loadingItem: @Composable() (LazyItemScope.() -> Unit) = {
    Loading(modifier = Modifier.fillMaxWidth().height(80.dp))
  }
}
