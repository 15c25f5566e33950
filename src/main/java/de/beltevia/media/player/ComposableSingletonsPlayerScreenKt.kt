/*
 * Holds the player screen's fixed icon and label content as composable lambdas in one object, so
 * each lambda is built once and can be passed into slots wherever needed. Icons are tinted white
 * and carry German content descriptions for accessibility. Lambdas with a RowScope receiver can
 * only be invoked inside a row-scoped slot, such as a button's content, while the others take no
 * receiver.
 */
package de.beltevia.media.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsPlayerScreenKt {
  /**
   * Has no size modifier, so it keeps Icon's default size.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Zurück",
      tint = Color.White
    )
  }

  /**
   * Colors its text white explicitly, while the plain labels below take their color from the
   * surrounding theme.
   */
  internal val endRandomRunLabel: @Composable RowScope.() -> Unit = {
    Text(
      "🎲 Zufall am Stück · beenden",
      color = Color.White
    )
  }

  /**
   * The 32.dp size enlarges this and the forward icon relative to the default-sized icons here.
   */
  internal val seekBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Replay10,
      contentDescription = "10 Sekunden zurück",
      modifier = Modifier.size(32.dp),
      tint = Color.White
    )
  }

  internal val seekForwardIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Forward10,
      contentDescription = "10 Sekunden vor",
      modifier = Modifier.size(32.dp),
      tint = Color.White
    )
  }

  internal val audioTrackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Audiotrack,
      contentDescription = "Tonspur",
      tint = Color.White
    )
  }

  internal val qualityIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.HighQuality,
      contentDescription = "Qualität",
      tint = Color.White
    )
  }

  /**
   * Has no color argument, so the enclosing slot's content color decides how it looks.
   */
  internal val playNowLabel: @Composable RowScope.() -> Unit = {
    Text("Jetzt abspielen")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Erneut versuchen")
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Zurück")
  }

  internal val stillWatchingLabel: @Composable RowScope.() -> Unit = {
    Text("Ich schaue noch")
  }

  internal val endLabel: @Composable RowScope.() -> Unit = {
    Text("Beenden")
  }

  /**
   * Without a RowScope receiver, this title fits slots that expect a plain composable.
   */
  internal val stillWatchingTitle: @Composable () -> Unit = {
    Text("Schaust du noch?")
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Schließen")
  }
}
