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
   * No entry captures any value, so one instance serves every composition. A label that depends on
   * state cannot go in this object and has to be written inline at its call site.
   */
  internal val `lambda$2141950634`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Filme")
  }

  internal val `lambda$437026899`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Serien")
  }

  internal val `lambda$1307848498`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Meine Anfragen")
  }

  internal val `lambda$_2116297199`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Alle Anfragen")
  }

  /**
   * Entries without a receiver fit only slots typed as plain composable lambdas. RowScope entries
   * fit only RowScope content slots.
   */
  internal val `lambda$_614618064`: @Composable() (() -> Unit) = {
    Text(text = "Film oder Serie suchen")
  }

  /**
   * This search icon is decorative with no content description, so the text next to it has to
   * describe the input.
   */
  internal val `lambda$_1845910607`: @Composable() (() -> Unit) = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
  }

  internal val `lambda$2094266837`: @Composable() (() -> Unit) = {
    Text(text = "Alle Genres")
  }

  /**
   * The icon has a null content description, so screen readers skip it and the label text must
   * carry the meaning. The 6 dp spacer keeps the icon and label apart inside the row.
   */
  internal val `lambda$1062508301`: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null)
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "In Streamhaus öffnen")
  }

  internal val `lambda$_2010901139`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Verbesserung anfragen")
  }

  internal val `lambda$1306829756`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Trailer ↗")
  }

  /**
   * This is a whole list item that only adds 24 dp of empty space.
   */
  internal val `lambda$_1070377611`: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(24.dp))
  }

  internal val `lambda$_1425237413`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Anfragen")
  }

  internal val `lambda$1147727197`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val `lambda$_1913736433`: @Composable() (() -> Unit) = {
    Text(text = "mich selbst")
  }

  internal val `lambda$_1580773005`: @Composable() (() -> Unit) = {
    Text(text = "Anmerkung (freiwillig)")
  }

  internal val `lambda$139668645`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Annehmen")
  }

  internal val `lambda$1261929244`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ablehnen")
  }

  internal val `lambda$1542779164`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Erfüllt")
  }

  internal val `lambda$955387421`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Wieder öffnen")
  }

  internal val `lambda$367995678`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Löschen")
  }

  internal val `lambda$_732078541`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Zurückziehen")
  }

  internal val `lambda$1004927105`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ansehen")
  }

  internal val `lambda$1944582174`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Künftige Staffeln automatisch anfragen")
  }

  /**
   * Each "Abbrechen" entry is a separate instance, so changing this text changes only the call
   * sites that use this one.
   */
  internal val `lambda$_1530818117`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val `lambda$_258214811`: @Composable() (() -> Unit) = {
    Text(text = "Hinweis an den Nutzer (freiwillig)")
  }

  internal val `lambda$_648429280`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val `lambda$_543390164`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Abbrechen")
  }

  internal val `lambda$_1605491114`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Annehmen")
  }

  internal val `lambda$416531597`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ablehnen")
  }

  internal val `lambda$_482299251`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Erfüllt")
  }

  internal val `lambda$_649251378`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Wieder öffnen")
  }

  internal val `lambda$850463670`: @Composable() (() -> Unit) = {
    Text(text = "Titel oder E-Mail")
  }

  internal val `lambda$_1305663753`: @Composable() (() -> Unit) = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
  }

  internal val `lambda$_552686689`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Jetzt prüfen")
  }

  /**
   * The fixed 80 dp height keeps the loading item the same size whatever the indicator draws.
   */
  internal val `lambda$1438141060`: @Composable() (LazyItemScope.() -> Unit) = {
    Loading(modifier = Modifier.fillMaxWidth().height(80.dp))
  }
}
