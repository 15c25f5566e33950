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
  val loadingItem: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  /**
   * Empty state text "Gerade schaut niemand."
   */
  val nobodyWatchingText: @Composable () -> Unit = { 
    Text(
      text = "Gerade schaut niemand.",
      color = textMuted,
    )
  }

  /**
   * Wraps nobodyWatchingText in Padded.
   */
  val nobodyWatchingItem: @Composable LazyItemScope.() -> Unit = { 
    Padded(
      content = nobodyWatchingText,
    )
  }

  /**
   * Section title "Umwandlungen ohne Player".
   */
  val orphanTranscodesTitle: @Composable () -> Unit = { 
    Text(
      text = "Umwandlungen ohne Player",
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Wraps orphanTranscodesTitle in Padded.
   */
  val orphanTranscodesItem: @Composable LazyItemScope.() -> Unit = { 
    Padded(
      content = orphanTranscodesTitle,
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons. Only the label lives
   * here; clicks are handled where the lambda is passed.
   */
  val endTranscodeLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Beenden")
  }

  /**
   * Section title "Zuletzt beendet (24 h)".
   */
  val recentSessionsTitle: @Composable () -> Unit = { 
    Text(
      text = "Zuletzt beendet (24 h)",
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Wraps recentSessionsTitle in Padded.
   */
  val recentSessionsItem: @Composable LazyItemScope.() -> Unit = { 
    Padded(
      content = recentSessionsTitle,
    )
  }

  /**
   * Label for a cancel button.
   */
  val cancelJobLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  val resumeLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Fortsetzen")
  }

  val pauseLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Pausieren")
  }

  val messageLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Nachricht")
  }

  /**
   * Drawn in accent, unlike the plain button labels around it.
   */
  val stopLabel: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Stoppen",
      color = accent,
    )
  }

  /**
   * The plus sign is part of the label text; it is not a separate icon.
   */
  val newLibraryLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "+ Neue Bibliothek")
  }

  val scanNowLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Jetzt scannen")
  }

  /**
   * Same content as loadingItem: a full-width Loading that is never shorter than 80.dp. If the
   * placeholder height changes, change every copy.
   */
  val listLoadingItem: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  val saveLibraryLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val cancelLibraryLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  val libraryNameLabel: @Composable () -> Unit = { 
    Text(text = "Name")
  }

  /**
   * The label tells the user that an empty path is allowed.
   */
  val libraryPathLabel: @Composable () -> Unit = { 
    Text(text = "Pfad (leer = ohne Pfad)")
  }

  val libraryGenresLabel: @Composable () -> Unit = { 
    Text(text = "Genres (englisch, mit Komma)")
  }

  /**
   * Drawn in accent, like "Stoppen" and the "Löschen" label in deleteUserLabel.
   */
  val deleteLibraryLabel: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Bibliothek löschen",
      color = accent,
    )
  }

  val newGenreLabel: @Composable () -> Unit = { 
    Text(text = "Neues Genre")
  }

  val createGenreLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Anlegen")
  }

  val deleteGenreLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Löschen")
  }

  val newUserButtonLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "+ Neuer Nutzer")
  }

  val systemMailLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Systemmail senden")
  }

  /**
   * Another copy of the full-width Loading list item. Keep its 80.dp minimum in step with
   * loadingItem and the other copies.
   */
  val usersLoadingItem: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  val saveUserLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val cancelUserEditLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  /**
   * The label tells the user that an empty display name makes the e-mail show instead.
   */
  val displayNameLabel: @Composable () -> Unit = { 
    Text(text = "Anzeigename (leer = E-Mail wird gezeigt)")
  }

  val movieLimitLabel: @Composable () -> Unit = { 
    Text(text = "Filme")
  }

  val seriesLimitLabel: @Composable () -> Unit = { 
    Text(text = "Serien")
  }

  val resetTwoFactorLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "2FA zurücksetzen")
  }

  /**
   * This "Löschen" is drawn in accent. deleteGenreLabel uses the same word without a colour.
   */
  val deleteUserLabel: @Composable RowScope.() -> Unit = { 
    Text(
      text = "Löschen",
      color = accent,
    )
  }

  val createUserLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Anlegen")
  }

  val cancelNewUserLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  val newUserTitle: @Composable () -> Unit = { 
    Text(text = "Neuer Nutzer")
  }

  val emailLabel: @Composable () -> Unit = { 
    Text(text = "E-Mail")
  }

  val firstNameLabel: @Composable () -> Unit = { 
    Text(text = "Vorname (freiwillig)")
  }

  val initialPasswordLabel: @Composable () -> Unit = { 
    Text(text = "Startpasswort")
  }

  /**
   * Another full-width Loading list item with the same 80.dp minimum height as the other copies.
   */
  val mailUsersLoadingItem: @Composable LazyItemScope.() -> Unit = { 
    Loading(
      modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
    )
  }

  val subjectLabel: @Composable () -> Unit = { 
    Text(text = "Betreff")
  }

  val mailTextLabel: @Composable () -> Unit = { 
    Text(text = "Text")
  }

  val sendMailLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Senden")
  }

  val metadataPriorityLabel: @Composable () -> Unit = { 
    Text(text = "Reihenfolge der Quellen (tmdb, omdb)")
  }

  /**
   * The label tells the user the value is in minutes and that leaving it empty turns scanning off.
   */
  val scanIntervalLabel: @Composable () -> Unit = { 
    Text(text = "Scan-Intervall in Minuten (leer = aus)")
  }

  val smtpHostLabel: @Composable () -> Unit = { 
    Text(text = "Server")
  }

  val smtpPortLabel: @Composable () -> Unit = { 
    Text(text = "Port")
  }

  val smtpUserLabel: @Composable () -> Unit = { 
    Text(text = "Benutzer")
  }

  val saveSettingsLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val saveLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val otherSaveLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Speichern")
  }

  val cancelLabel: @Composable RowScope.() -> Unit = { 
    Text(text = "Abbrechen")
  }

  /**
   * These two labels come in the order "Serien" then "Filme", the reverse of movieLimitLabel and
   * seriesLimitLabel.
   */
  val seriesLabel: @Composable () -> Unit = { 
    Text(text = "Serien")
  }

  val moviesLabel: @Composable () -> Unit = { 
    Text(text = "Filme")
  }
}
