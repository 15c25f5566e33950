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

/**
 * Each lambda captures no state, so holding it in a val gives one shared instance; passing the
 * same instance as slot content lets Compose skip those slots on recomposition.
 */
object ComposableSingletonsPlayerScreenKt {
  /**
   * The content description is what accessibility services read aloud, since the icon has no
   * visible label.
   */
  internal val `lambda$-2088283606`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Zurück",
      tint = Color.White
    )
  }

  /**
   * The RowScope receiver matches button-style content slots; the no-receiver lambdas here fit
   * plain composable slots instead.
   */
  internal val `lambda$280256928`: @Composable RowScope.() -> Unit = {
    Text(
      "🎲 Zufall am Stück · beenden",
      color = Color.White
    )
  }

  /**
   * 32.dp enlarges the seek icons beyond the default 24.dp icon size.
   */
  internal val `lambda$-408263875`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Replay10,
      contentDescription = "10 Sekunden zurück",
      modifier = Modifier.size(32.dp),
      tint = Color.White
    )
  }

  internal val `lambda$-197818491`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Forward10,
      contentDescription = "10 Sekunden vor",
      modifier = Modifier.size(32.dp),
      tint = Color.White
    )
  }

  internal val `lambda$316970338`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Audiotrack,
      contentDescription = "Tonspur",
      tint = Color.White
    )
  }

  internal val `lambda$-983104736`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.HighQuality,
      contentDescription = "Qualität",
      tint = Color.White
    )
  }

  internal val `lambda$1544061500`: @Composable RowScope.() -> Unit = {
    Text("Jetzt abspielen")
  }

  internal val `lambda$1478401376`: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  internal val `lambda$1795932855`: @Composable RowScope.() -> Unit = {
    Text("Erneut versuchen")
  }

  internal val `lambda$-74701549`: @Composable RowScope.() -> Unit = {
    Text("Zurück")
  }

  internal val `lambda$-393452356`: @Composable RowScope.() -> Unit = {
    Text("Ich schaue noch")
  }

  internal val `lambda$176637003`: @Composable RowScope.() -> Unit = {
    Text("Beenden")
  }

  internal val `lambda$753580240`: @Composable () -> Unit = {
    Text("Schaust du noch?")
  }

  internal val `lambda$451662386`: @Composable RowScope.() -> Unit = {
    Text("Schließen")
  }
}
