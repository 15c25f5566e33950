package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.CastMember
import de.beltevia.media.textMuted

/**
 * Renders cast entry index as a 90dp poster cell with a name and an optional character line.
 */
internal class DetailScaffoldCastItem(
  private val cast: List<CastMember>,
  private val castSeriesId: String?,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val c: CastMember = cast[index]
    val app: AppState = localApp.current
    Column(
      modifier = Modifier.width(90.dp).clickable {
        // only navigate when we have a name; without a TMDB id fall back to a lookup
        val name = c.name ?: return@clickable
        // A TMDB id always wins; the lookup needs the name plus tvdbPersonId and castSeriesId.
        val key = c.tmdbPersonId?.let { Screen.Person(it) } ?: Screen.PersonLookup(name,
            c.tvdbPersonId, castSeriesId)
        app.nav.push(key)
      },
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // width(90) pins each cell to the poster width so long names wrap
      // onto a second line
      NetImage(url = c.image, modifier = Modifier.size(width = 90.dp, height = 120.dp).clip(RoundedCornerShape(6.dp)))
      // A null name shows as empty text, and such a cell ignores clicks.
      Text(
        text = c.name ?: "",
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      // With no character, this line is left out entirely rather than shown empty.
      c.character?.let { Text(
          text = it,
          style = MaterialTheme.typography.labelSmall,
          color = textMuted,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}
