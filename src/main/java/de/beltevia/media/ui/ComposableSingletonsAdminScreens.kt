package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.accent
import de.beltevia.media.textMuted

/**
 * ComposableSingletons object for AdminScreens.kt.
 * Holds the composable lambdas that capture nothing, so they can be shared as singletons.
 */
internal object ComposableSingletonsAdminScreensKt {
  /**
   * Loading indicator shown as a list item.
   */
  val lambda_94006559: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  /**
   * Empty state text "Gerade schaut niemand."
   */
  val lambda_250984075: @Composable () -> Unit = { 
    Text(
      text = "Gerade schaut niemand.",
      color = textMuted,
    )
  }

  /**
   * Wraps lambda_250984075 in Padded.
   */
  val lambda_1361020184: @Composable LazyItemScope.() -> Unit = { 
    Padded(
      content = lambda_250984075,
    )
  }

  /**
   * Section title "Umwandlungen ohne Player".
   */
  val lambda_1679246774: @Composable () -> Unit = { 
    Text(
      text = "Umwandlungen ohne Player",
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Wraps lambda_1679246774 in Padded.
   */
  val lambda_1003716263: @Composable LazyItemScope.() -> Unit = { 
    Padded(
      content = lambda_1679246774,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons. Only the label lives
   * here; clicks are handled where the lambda is passed.
   */
  val lambda_818663691: @Composable RowScope.() -> Unit = { 
    Text(text = "Beenden")
  }

  /**
   * Section title "Zuletzt beendet (24 h)".
   */
  val lambda_685489673: @Composable () -> Unit = { 
    Text(
      text = "Zuletzt beendet (24 h)",
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Wraps lambda_685489673 in Padded.
   */
  val lambda_926514586: @Composable LazyItemScope.() -> Unit = { 
    Padded(
      content = lambda_685489673,
    )
  }

  /**
   * Label for a cancel button.
   */
  val lambda_2122112293: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  val lambda_1385307920: @Composable RowScope.() -> Unit = { 
    Text(text = "Fortsetzen")
  }

  val lambda_650070809: @Composable RowScope.() -> Unit = { 
    Text(text = "Pausieren")
  }

  val lambda_371230965: @Composable RowScope.() -> Unit = { 
    Text(text = "Nachricht")
  }

  /**
   * Drawn in accent, unlike the plain button labels around it.
   */
  val lambda_1786746036: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Stoppen",
      color = accent,
    )
  }

  /**
   * The plus sign is part of the label text; it is not a separate icon.
   */
  val lambda_212027776: @Composable RowScope.() -> Unit = { 
    Text(text = "+ Neue Bibliothek")
  }

  val lambda_731972444: @Composable RowScope.() -> Unit = { 
    Text(text = "Jetzt scannen")
  }

  /**
   * Same content as lambda_94006559: a full-width Loading that is never shorter than 80.dp. If the
   * placeholder height changes, change every copy.
   */
  val lambda_1478608301: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  val lambda_579974540: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val lambda_1164746190: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  val lambda_72528988: @Composable () -> Unit = { 
    Text(text = "Name")
  }

  /**
   * The label tells the user that an empty path is allowed.
   */
  val lambda_538570373: @Composable () -> Unit = { 
    Text(text = "Pfad (leer = ohne Pfad)")
  }

  val lambda_2045746076: @Composable () -> Unit = { 
    Text(text = "Genres (englisch, mit Komma)")
  }

  /**
   * Drawn in accent, like "Stoppen" and the "Löschen" label in lambda_429766757.
   */
  val lambda_498277410: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Bibliothek löschen",
      color = accent,
    )
  }

  val lambda_1537190041: @Composable () -> Unit = { 
    Text(text = "Neues Genre")
  }

  val lambda_944648209: @Composable RowScope.() -> Unit = { 
    Text(text = "Anlegen")
  }

  val lambda_1112266171: @Composable RowScope.() -> Unit = { 
    Text(text = "Löschen")
  }

  val lambda_1283687354: @Composable RowScope.() -> Unit = { 
    Text(text = "+ Neuer Nutzer")
  }

  val lambda_56152726: @Composable RowScope.() -> Unit = { 
    Text(text = "Systemmail senden")
  }

  /**
   * Another copy of the full-width Loading list item. Keep its 80.dp minimum in step with
   * lambda_94006559 and the other copies.
   */
  val lambda_356186268: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  val lambda_978314068: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val lambda_743688618: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  /**
   * The label tells the user that an empty display name makes the e-mail show instead.
   */
  val lambda_822778476: @Composable () -> Unit = { 
    Text(text = "Anzeigename (leer = E-Mail wird gezeigt)")
  }

  val lambda_1068835658: @Composable () -> Unit = { 
    Text(text = "Filme")
  }

  val lambda_302333633: @Composable () -> Unit = { 
    Text(text = "Serien")
  }

  val lambda_171690414: @Composable RowScope.() -> Unit = { 
    Text(text = "2FA zurücksetzen")
  }

  /**
   * This "Löschen" is drawn in accent. lambda_1112266171 uses the same word without a colour.
   */
  val lambda_429766757: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Löschen",
      color = accent,
    )
  }

  val lambda_894590018: @Composable RowScope.() -> Unit = { 
    Text(text = "Anlegen")
  }

  val lambda_1013031492: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  val lambda_1559543241: @Composable () -> Unit = { 
    Text(text = "Neuer Nutzer")
  }

  val lambda_768931674: @Composable () -> Unit = { 
    Text(text = "E-Mail")
  }

  val lambda_1930971311: @Composable () -> Unit = { 
    Text(text = "Vorname (freiwillig)")
  }

  val lambda_212512850: @Composable () -> Unit = { 
    Text(text = "Startpasswort")
  }

  /**
   * Another full-width Loading list item with the same 80.dp minimum height as the other copies.
   */
  val lambda_602082569: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  val lambda_1696675749: @Composable () -> Unit = { 
    Text(text = "Betreff")
  }

  val lambda_1989746542: @Composable () -> Unit = { 
    Text(text = "Text")
  }

  val lambda_1258582577: @Composable RowScope.() -> Unit = { 
    Text(text = "Senden")
  }

  val lambda_1811885088: @Composable () -> Unit = { 
    Text(text = "Reihenfolge der Quellen (tmdb, omdb)")
  }

  /**
   * The label tells the user the value is in minutes and that leaving it empty turns scanning off.
   */
  val lambda_2093803369: @Composable () -> Unit = { 
    Text(text = "Scan-Intervall in Minuten (leer = aus)")
  }

  val lambda_115321112: @Composable () -> Unit = { 
    Text(text = "Server")
  }

  val lambda_1970521703: @Composable () -> Unit = { 
    Text(text = "Port")
  }

  val lambda_238602778: @Composable () -> Unit = { 
    Text(text = "Benutzer")
  }

  val lambda_701574026: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val lambda_1675963636: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val lambda_317534305: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val lambda_2083099105: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  /**
   * These two labels come in the order "Serien" then "Filme", the reverse of lambda_1068835658 and
   * lambda_302333633.
   */
  val lambda_2099376498: @Composable () -> Unit = { 
    Text(text = "Serien")
  }

  val lambda_1764516425: @Composable () -> Unit = { 
    Text(text = "Filme")
  }
}
