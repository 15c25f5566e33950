/*
 * Shows a context menu for a media item and turns the menu's choices into navigation or background
 * calls. menuClickable puts tap, long-press and secondary-click handling on a modifier.
 * WithItemMenu keeps the open flag and composes ItemMenu next to the caller's content while that
 * flag is true. ItemMenu reads the MenuTarget's kind and nullable flags to decide which entries
 * appear, and it switches between a main view, a list picker and an error message. Navigation
 * entries go through go. Action entries launch suspend calls in the menu's remembered coroutine
 * scope; those that close the menu first run on when it leaves the composition.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.textMuted
import de.beltevia.media.api.UserList

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * With a null onMenu only a plain tap is handled. Otherwise the pointerInput loop sits in front of
 * combinedClickable, and both right-click and long-press open the menu. pointerInput is keyed on
 * onMenu, so a new lambda restarts the loop.
 */
fun Modifier.menuClickable(onClick: () -> Unit, onMenu: (() -> Unit)?): Modifier =
    if (onMenu == null) {
        combinedClickable(onClick = onClick)
    } else {
        // Rechtsklick öffnet das Menü ebenfalls; Long-Press übernimmt combinedClickable.
        pointerInput(onMenu) {
            awaitPointerEventScope {
                // The loop runs until its coroutine is cancelled, which happens when the modifier
                // leaves the tree or the key changes.
                while (true) {
                    val event = awaitPointerEvent()
                    // Only a press that has the secondary button held opens the menu. Primary
                    // presses and all other events are not consumed here and reach
                    // combinedClickable.
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                        event.changes.forEach { it.consume() }
                        onMenu()
                    }
                }
            }
        }.combinedClickable(onLongClick = onMenu, onClick = onClick)
    }

@Composable
fun WithItemMenu(
    target: MenuTarget?,
    onClick: () -> Unit,
    onRemoveContinue: (() -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    // The open flag is remembered for each WithItemMenu, so it survives recomposition.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        // The content has to apply the modifier it receives, or neither clicks nor the menu work.
        // When target is null, onMenu is null and only taps are wired.
        content(
            Modifier.menuClickable(
                onClick = onClick,
                onMenu = if (target != null) ({ menuOpen = true }) else null,
            )
        )
        // ItemMenu is composed only while the menu is open. Closing it drops its remembered lists,
        // listMode and listError, so each opening starts in the main view and loads the lists
        // again.
        if (target != null && menuOpen) {
            ItemMenu(target, { menuOpen = false }, onRemoveContinue)
        }
    }
}

@Composable
fun ItemMenu(target: MenuTarget, onDismiss: () -> Unit, onRemoveContinue: (() -> Unit)? = null) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // isAdmin is false when no user is loaded, because me is null.
    val isAdmin = app.me?.isAdmin == true
    // hasVideo controls the play, add-to-list and delete entries, and it makes the admin editor
    // target the video instead of the series.
    val hasVideo = target.kind == "movie" || target.kind == "episode"

    // A null value means the lists have not been loaded yet, and the picker shows a loading text.
    val listsState = remember { mutableStateOf<List<UserList>?>(null) }
    val lists by listsState
    var listMode by remember { mutableStateOf(false) }
    // Nothing here clears this value. Once it is set, the menu shows only the message until it is
    // dismissed.
    val listErrorState = remember { mutableStateOf<String?>(null) }
    var listError by listErrorState

    // Passende Detail-Seite zur Art.
    val showScreen: Screen? = when (target.kind) {
        "movie" -> Screen.Movie(target.id)
        "series" -> Screen.Series(target.id)
        "episode" -> Screen.Episode(target.id)
        else -> if (target.seriesId != null && target.seasonNumber != null)
            // For example, kind "season" with seriesId "s1" and seasonNumber 2 gives
            // Screen.Season("s1", 2). If either value is missing, the result is null and no detail
            // entry appears.
            Screen.Season(target.seriesId, target.seasonNumber) else null
    }

    // expanded is always true. The caller controls whether the menu is visible by composing it or
    // not.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        Text(
            target.title,
            style = MaterialTheme.typography.labelMedium,
            color = textMuted,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
        // Copying the value into a local makes the smart cast to non-null possible, because a
        // delegated state property cannot be smart-cast.
        val err = listError
        if (err != null) {
            Text(
                err,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        } else if (listMode) {
            // The header goes back to the main view and keeps the lists that were already loaded.
            DropdownMenuItem(
                text = { ListsHeaderLabel() },
                onClick = { listMode = false },
            )
            val l = lists
            if (l == null) {
                Text("Lädt …", color = textMuted, modifier = Modifier.padding(16.dp))
            } else if (l.isEmpty()) {
                Text(
                    "Noch keine Liste (unter Bibliotheken → Meine Listen anlegen).",
                    color = textMuted,
                    modifier = Modifier.padding(16.dp),
                )
            } else {
                // Each list shows as "name (itemCount)". The click passes the listError state,
                // so addItemToList can replace the menu with a message.
                l.forEach { list ->
                    DropdownMenuItem(
                        text = { Text("${list.name} (${list.itemCount})") },
                        onClick = { scope.launch { addItemToList(app, list, target, onDismiss, listErrorState) } },
                    )
                }
            }
        } else {
            if (hasVideo) {
                DropdownMenuItem(
                    text = { PlayLabel() },
                    onClick = { go(onDismiss, app, Screen.Player(target.id)) },
                )
            }
            if (showScreen != null) {
                DropdownMenuItem(
                    text = { ShowScreenLabel() },
                    onClick = { go(onDismiss, app, showScreen) },
                )
            }
            // Von der Folge direkt zur Staffel bzw. Serie springen.
            if (target.kind == "episode" && target.seriesId != null) {
                if (target.seasonNumber != null) {
                    DropdownMenuItem(
                        text = { SeasonLabel() },
                        onClick = { go(onDismiss, app, Screen.Season(target.seriesId, target.seasonNumber)) },
                    )
                }
                DropdownMenuItem(
                    text = { SeriesLabel() },
                    onClick = { go(onDismiss, app, Screen.Series(target.seriesId)) },
                )
            }
            // Von der Staffel direkt zur Serie springen.
            if (target.kind == "season" && target.seriesId != null) {
                DropdownMenuItem(
                    text = { SeriesLabel() },
                    onClick = { go(onDismiss, app, Screen.Series(target.seriesId)) },
                )
            }
            // Seasons never get the favourite entry, even when isFavorite is set.
            if (target.isFavorite != null && target.kind != "season") {
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text(if (target.isFavorite) "♥  Aus Favoriten entfernen" else "♡  Zu Favoriten hinzufügen") },
                    onClick = {
                        onDismiss()
                        scope.launch(NonCancellable) { toggleFavorite(app, target, target.isFavorite) }
                    },
                )
            }
            if (target.watched != null) {
                // For example, a season with watched false gives "✓  Staffel als gesehen
                // markieren", and a movie with watched true gives "Als ungesehen markieren".
                val prefix = when (target.kind) {
                    "series" -> "Serie "
                    "season" -> "Staffel "
                    else -> ""
                }
                val label = if (prefix.isEmpty())
                    (if (target.watched) "Als ungesehen markieren" else "✓  Als gesehen markieren")
                else
                    (if (target.watched) "${prefix}als ungesehen markieren" else "✓  ${prefix}als gesehen markieren")
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        onDismiss()
                        scope.launch(NonCancellable) { setWatched(app, hasVideo, target, target.watched) }
                    },
                )
            }
            // This entry does not dismiss the menu. It switches to the picker, and the lists are
            // loaded only the first time the picker opens in this menu.
            if (hasVideo) {
                DropdownMenuItem(
                    text = { AddToListLabel() },
                    onClick = {
                        listMode = true
                        if (lists == null) {
                            scope.launch { loadUserLists(app, listsState) }
                        }
                    },
                )
            }
            // The remove entry appears only when the caller supplies a handler. The menu closes
            // before that handler runs.
            if (onRemoveContinue != null) {
                DropdownMenuItem(
                    text = { RemoveLabel() },
                    onClick = { onDismiss(); onRemoveContinue() },
                )
            }
            // Bewertung — nur bei Filmen und Serien.
            if (target.rateable && (target.kind == "movie" || target.kind == "series")) {
                HorizontalDivider()
                Text(
                    "BEWERTEN",
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                // Scores run from 2 down to -2. Each choice closes the menu and then launches
                // sendVote with its score.
                listOf(
                    2 to "🎯  Volltreffer",
                    1 to "👍  Gefällt mir",
                    0 to "😐  Geht so",
                    -1 to "👎  Nicht meins",
                    -2 to "✖  Totaler Fehlschlag",
                ).forEach { (v, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { onDismiss(); scope.launch(NonCancellable) { sendVote(app, target, v) } },
                    )
                }
            }
            // Verwaltung (ADMIN) — Bearbeiten, Bilder, Identifizieren, Segmente, löschen.
            if (isAdmin) {
                HorizontalDivider()
                Text(
                    "VERWALTEN",
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                // A series uses its own id, and any other kind uses seriesId. For a movie without
                // seriesId this stays null.
                val seriesKey = if (target.kind == "series") target.id else target.seriesId
                // Editor-Seite: das Video selbst, sonst die zugehörige Serie.
                fun editor(tab: String?): Screen? = when {
                    // The video editor takes priority over the series editor. An episode with a
                    // seriesId opens AdminVideo, a season with seriesId "s1" opens
                    // AdminSeries("s1", tab), and a season without seriesId gets no editor
                    // entries.
                    hasVideo -> Screen.AdminVideo(target.id, tab)
                    seriesKey != null -> Screen.AdminSeries(seriesKey, tab)
                    else -> null
                }
                editor(null)?.let { editScreen ->
                    DropdownMenuItem(
                        text = { Text("Bearbeiten…") },
                        onClick = { go(onDismiss, app, editScreen) },
                    )
                }
                editor("images")?.let { imagesScreen ->
                    DropdownMenuItem(
                        text = { ImagesLabel() },
                        onClick = { go(onDismiss, app, imagesScreen) },
                    )
                }
                // Identification is offered only for movies and series.
                if (target.kind == "movie" || target.kind == "series") {
                    editor("identify")?.let { identifyScreen ->
                        DropdownMenuItem(
                            text = { IdentifyLabel() },
                            onClick = { go(onDismiss, app, identifyScreen) },
                        )
                    }
                }
                // Segmente der ganzen Serie bearbeiten.
                if (seriesKey != null) {
                    // If seriesTitle is null and the kind is not series, the screen receives an
                    // empty title.
                    val title = target.seriesTitle
                        ?: (if (target.kind == "series") target.title else "")
                    DropdownMenuItem(
                        text = { EditSeriesLabel() },
                        onClick = {
                            go(onDismiss, app, Screen.AdminSegmentsSeries(seriesKey, title))
                        },
                    )
                }
                // Delete does not remove the video directly. It opens the video editor on its
                // "delete" tab.
                if (hasVideo) {
                    DropdownMenuItem(
                        text = { DeleteVideoLabel() },
                        onClick = { go(onDismiss, app, Screen.AdminVideo(target.id, "delete")) },
                    )
                }
            }
        }
    }
}

/**
 * The menu is dismissed before the new screen is pushed, so it is closed by the time navigation
 * happens.
 */
private fun go(onDismiss: () -> Unit, app: AppState, screen: Screen) {
    onDismiss()
    app.nav.push(screen)
}
