/*
 * Builds the root interface and picks what to show from a three-state login flag. App creates one
 * AppState, applies the stored accent colour and provides the state and screen size to every
 * screen. AppContent runs a startup splash that loads the profile from /api/auth/me, then switches
 * between Loading, LoginScreen and MainShell. MainShell draws the current navigation entry inside
 * a saveable state holder keyed by entry id, and adds back handling, library refresh on live
 * events, and the update and changelog dialogs. These functions share AppState, its nav stack and
 * the KeyValueStore keys "theme", "update_dismissed", "last_seen_version" and "refresh_token".
 */
package de.beltevia.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import de.beltevia.media.api.ApiException
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import de.beltevia.media.ui.AdminMailTemplatesScreen
import de.beltevia.media.ui.AdminMetaSeriesScreen
import de.beltevia.media.ui.AdminMetadataScreen
import de.beltevia.media.ui.AdminBrandingScreen
import de.beltevia.media.ui.AdminTelegramScreen
import de.beltevia.media.ui.AdminVideoScreen
import de.beltevia.media.ui.AdminSeriesScreen
import de.beltevia.media.ui.AdminSegmentsScreen
import de.beltevia.media.ui.AdminSegmentsSeriesScreen
import de.beltevia.media.ui.AdminLibrariesScreen
import de.beltevia.media.ui.AdminActivityScreen
import de.beltevia.media.ui.AdminGenresScreen
import de.beltevia.media.ui.AdminUsersScreen
import de.beltevia.media.ui.AdminMailScreen
import de.beltevia.media.ui.AdminSettingsScreen
import de.beltevia.media.ui.AdminRequestLimitsScreen
import de.beltevia.media.ui.AdminTabs
import de.beltevia.media.ui.ManageTabs
import de.beltevia.media.ui.showsAdminTabs
import de.beltevia.media.ui.showsManageTabs
import de.beltevia.media.ui.BackBar
import de.beltevia.media.ui.HomeScreen
import de.beltevia.media.ui.LibrariesScreen
import de.beltevia.media.ui.SearchScreen
import de.beltevia.media.ui.FavoritesScreen
import de.beltevia.media.ui.RecommendationsScreen
import de.beltevia.media.ui.LibraryScreen
import de.beltevia.media.ui.ChangelogEntry
import de.beltevia.media.ui.LayoutInfo
import de.beltevia.media.ui.LoginScreen
import de.beltevia.media.ui.ProfileScreen
import de.beltevia.media.ui.RequestsHomeScreen
import de.beltevia.media.ui.RequestGridScreen
import de.beltevia.media.ui.RequestDetailScreen
import de.beltevia.media.ui.MyRequestsScreen
import de.beltevia.media.ui.AllRequestsScreen
import de.beltevia.media.ui.ManageRequestsScreen
import de.beltevia.media.ui.SplashScreen
import de.beltevia.media.ui.SuggestionsScreen
import de.beltevia.media.ui.UpdateDialog
import de.beltevia.media.ui.UserListScreen
import de.beltevia.media.ui.PeopleScreen
import de.beltevia.media.ui.WhatsNewDialog
import de.beltevia.media.ui.Loading
import de.beltevia.media.ui.LocalApp
import de.beltevia.media.ui.LocalLayout
import de.beltevia.media.ui.LocalLiveReload
import de.beltevia.media.ui.LocalScreenCache
import de.beltevia.media.ui.VideoDetailScreen
import de.beltevia.media.ui.SeriesScreen
import de.beltevia.media.ui.SeasonScreen
import de.beltevia.media.ui.PersonScreen
import de.beltevia.media.ui.PersonLookupScreen
import de.beltevia.media.ui.loadChangelog
import de.beltevia.media.ui.ChangelogScreen

import io.ktor.client.call.body
import io.ktor.http.isSuccess

import kotlin.time.TimeSource

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Root composable. The store parameter defaults to createStore(), so callers can pass a different
 * KeyValueStore.
 */
@Composable
fun App(store: KeyValueStore = createStore()) {
    // The block inside remember runs only when the state is first created, so the stored accent is
    // applied once, before the first frame, and the splash already uses it.
    val state = remember { AppState(store).also { ThemeState.accent = themeColor(store.get("theme")) } }
    val layout = rememberDeviceKind()

    // Eigenes Theme wirkt app-weit; ändert es sich (Laden nach Anmeldung),
    // wird es direkt angewendet und gespeichert.
    LaunchedEffect(state.me?.theme, state.me?.id) {
        // Copied into a local val because state.me is a mutable property and cannot be smart-cast
        // to non-null.
        val me = state.me
        if (me != null) {
            ThemeState.accent = themeColor(me.theme)
            store.set("theme", me.theme)
        }
    }
    MaterialTheme(colorScheme = belteviaColors) {
        CompositionLocalProvider(LocalContentColor provides belteviaColors.onBackground) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = background,
                contentColor = belteviaColors.onBackground,
            ) {
                // Geräteklasse und Fläche an alle Bildschirme durchreichen.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // maxWidth and maxHeight come from BoxWithConstraints, so LayoutInfo is
                    // rebuilt whenever the available size changes.
                    CompositionLocalProvider(
                        LocalApp provides state,
                        LocalLayout provides LayoutInfo(layout, maxWidth, maxHeight),
                    ) {
                        AppContent(state)
                    }
                }
            }
        }
    }
}

/**
 * Owns the login flag and the splash. It switches on loggedIn: null shows Loading, false shows the
 * login screen and true shows the main shell.
 */
@Composable
private fun AppContent(state: AppState) {
    // null = Sitzung wird noch geprüft (Ladefläche statt Login-Flackern).
    var loggedIn by remember { mutableStateOf(if (state.api.hasSession) null else false) }
    // Abgelaufene Sitzung → direkt zurück zur Anmeldung (kein stiller Hänger).
    val sessionEnded by state.api.sessionEnded.collectAsState()
    // Keyed on the value, so the effect only fires again when sessionEnded changes to a different
    // value.
    LaunchedEffect(sessionEnded) {
        if (sessionEnded != null) {
            loggedIn = false
        }
    }
    // Starterlebnis: wenigstens 5 Sekunden mit wechselnden Texten,
    // bis die Oberfläche steht.
    var splash by remember { mutableStateOf(true) }
    var splashText by remember { mutableStateOf("Starte Beltevia Media …") }
    // Runs once per AppContent. It takes at least 5 s and at most about 15 s plus the remaining
    // text display before splash becomes false.
    LaunchedEffect(Unit) {
        val mark = TimeSource.Monotonic.markNow()
        // With an unlimited buffer, send never suspends, so the loader queues all texts at once
        // and the display coroutine alone paces them.
        val texte = Channel<String>(Channel.UNLIMITED)
        val verzoegerung = 600L
        // Texte erst nach kurzer Verzögerung einblenden: schnelle Starts
        // bleiben ruhig.
        val anzeige = launch {
            // The first text comes after 600 ms, and each one stays 600 ms before the next.
            delay(verzoegerung)
            // Pacing example: texts sent at 400 ms give the first text at 600 ms, and four texts
            // end the loop at 600 + 4 × 600 = 3000 ms. If the profile takes 2000 ms, the loop ends
            // at 2000 + 2400 = 4400 ms.
            for (text in texte) {
                splashText = text
                delay(verzoegerung)
            }
        }
        // Set only when the profile request fails. The catch swallows the error, so the timeout
        // block still returns true.
        var fehler: String? = null
        // Sicherheitsgrenze: nach 15 s geht es in jedem Fall weiter.
        val fertig = withTimeoutOrNull(15_000L) {
            if (state.api.hasSession) {
                try {
                    state.me = state.api.get<Me>("/api/auth/me")
                    loggedIn = true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fehler = e.message
                }
            } else {
                loggedIn = false
            }
            true
        }
        // Copied into a val because fehler is a var written inside the lambda, which prevents a
        // smart cast.
        val fehlerText = fehler
        if (fehlerText != null) {
            // Stopping the display keeps later texts from overwriting the error. The error stays
            // visible until the 5-second minimum runs out.
            anzeige.cancel()
            splashText = fehlerText
        } else if (fertig != null) {
            if (loggedIn == true) {
                val liste = listOf(
                    "Hole Cover und Hintergrundbilder …",
                    "Schaue nach, wo du zuletzt warst …",
                    "Stelle „Für dich“ zusammen …",
                    "Fertig",
                )
                // Sent only on success. Error and timeout paths send nothing.
                for (s in liste) {
                    texte.send(s)
                }
            } else {
                val liste = listOf(
                    "Prüfe die sichere Verbindung …",
                    "Bereite die Anmeldung vor …",
                    "Bereit zur Anmeldung",
                )
                for (s in liste) {
                    texte.send(s)
                }
            }
        } else {
            anzeige.cancel()
        }
        // Closing ends the for loop in the display coroutine once the queue is drained. Without
        // it, join would wait forever. After a cancel, join returns at once.
        texte.close()
        anzeige.join()
        // Splash mindestens 5 Sekunden zeigen.
        val vergangen = mark.elapsedNow().inWholeMilliseconds
        // Example: if 3200 ms have passed, the splash waits another 1800 ms.
        if (vergangen < 5_000) {
            delay(5_000 - vergangen)
        }
        if (loggedIn == null) {
            loggedIn = state.api.hasSession
        }
        splash = false
    }

    if (splash) {
        SplashScreen(splashText)
        // The early return keeps the effects below out of composition until the splash ends, so
        // they first run after it.
        return
    }

    // Mandantenwechsel: der Backstack gehört dem alten Mandanten –
    // zurücksetzen, damit kein veralteter innerer Screen stehen bleibt.
    LaunchedEffect(state.switchEpoch) {
        if (state.switchEpoch > 0) {
            state.nav.reset()
            loggedIn = null // Sitzung des neuen Mandanten neu prüfen
        }
    }
    // Konto hinzugefügt: zum Login des neuen Kontos.
    LaunchedEffect(state.addEpoch) {
        if (state.addEpoch > 0) {
            state.nav.reset()
            loggedIn = false
        }
    }

    // Runs whenever loggedIn changes. It fetches the profile when the flag is null, or when it is
    // true and no profile is loaded yet. On a non-cancel failure it keeps the user in the app
    // whenever a stored session exists.
    LaunchedEffect(loggedIn) {
        if (loggedIn == false || state.me != null) {
            return@LaunchedEffect
        }
        try {
            state.me = state.api.get<Me>("/api/auth/me")
            loggedIn = true
        } catch (e: CancellationException) {
            throw e
        } catch (failure: Exception) {
            // Kein Netz beim Aufstarten: mit gespeicherter Sitzung trotzdem in die App.
            loggedIn = state.api.hasSession
        }
    }

    when (loggedIn) {
        null -> Loading()
        false -> LoginScreen(state) {
            state.me = null
            loggedIn = null // Sitzung prüfen
            state.nav.reset()
        }
        // Logout passes through Profile and WebShell. It clears the profile and the stack, then
        // shows the login screen.
        true -> MainShell(state) {
            state.me = null
            state.nav.reset()
            loggedIn = false
        }
    }
}

/**
 * Frame for a signed-in user. It is recomposed from the nav state and draws either the bare player
 * or the shell with bars, tabs and the current screen.
 */
@Composable
private fun MainShell(state: AppState, onLoggedOut: () -> Unit) {
    val layout = LocalLayout.current
    // The player is drawn fullscreen. It gets no back bar, no tab bars, no shell padding and no
    // back handler from here.
    val fullscreen = state.nav.current is Screen.Player
    val activeTab = state.nav.activeTab

    // System-Zurück: erst im Tab-Stapel eine Ebene zurück, sonst zum Start-Tab.
    val onHome = activeTab == Screen.Home
    // Enabled when the stack is deeper than one level or another tab than Home is active, so on
    // Home at depth 1 the system handles back itself.
    PlatformBackHandler(enabled = !fullscreen && (state.nav.depth > 1 || !onHome)) {
        state.nav.back()
    }

    // Aus dem Stapel geräumte Ebenen geben ihren Zustand hier frei.
    val panels = rememberSaveableStateHolder()
    // Reassigned on each recomposition. nav passes the key of each removed entry so its saved
    // state is dropped. Otherwise the holder would keep state for entries that no longer exist.
    state.nav.onRemove = { panels.removeState(it) }

    // Live-Verbindung: neue Inhalte werden über liveTick gemeldet.
    LaunchedEffect(Unit) { state.runLive() }
    // Bewusst NUR die Bibliotheksliste: der Stapel wird nicht angerührt, also
    // bleibt die aktuelle Ansicht stehen und neue Inhalte tauchen leise auf.
    LaunchedEffect(state.liveTick) {
        // The guard skips the initial 0. runCatching keeps the old library list if the request
        // fails.
        if (state.liveTick > 0) {
            runCatching {
                state.libraries = state.api.get<List<Library>>("/api/libraries")
            }
        }
    }

    // Update beim Start prüfen; abgelehnte Versionen nicht erneut anbieten.
    val pendingUpdate = remember { mutableStateOf<AppRelease?>(null) }
    // Checked once per shell. The dismissed version is stored and compared as a string of
    // versionCode.
    LaunchedEffect(Unit) {
        val update = state.checkUpdate()
        if (update != null && state.store.get("update_dismissed") != update.versionCode.toString()) {
            pendingUpdate.value = update
        }
    }
    // Dismissing records the version so the same release is not offered again. onFinished only
    // hides the dialog and records nothing.
    pendingUpdate.value?.let { update ->
        UpdateDialog(
            update = update,
            onDismiss = {
                state.store.set("update_dismissed", update.versionCode.toString())
                pendingUpdate.value = null
            },
            onFinished = { pendingUpdate.value = null },
        )
    }

    // „Was ist neu“ nach einem Update; ein Erststart ohne Sitzung merkt sich
    // nur die aktuelle Version.
    val whatsNew = remember { mutableStateOf<List<ChangelogEntry>?>(null) }
    // Read once, at the first composition of the shell. It records whether a refresh token existed
    // at that time.
    val hadSession = remember { state.store.get("refresh_token") != null }
    LaunchedEffect(Unit) {
        // A fresh install without a session records the current version and shows nothing.
        if (state.store.get("last_seen_version") == null && !hadSession) {
            state.store.set("last_seen_version", appVersionCode.toString())
            return@LaunchedEffect
        }
        // A missing or non-numeric value falls back to appVersionCode − 1, so only the current
        // version's entries show. Example: seen 41 and appVersionCode 43 select versions 42 and
        // 43.
        val seen = state.store.get("last_seen_version")?.toIntOrNull() ?: (appVersionCode - 1)
        if (seen >= appVersionCode) return@LaunchedEffect
        // If loading fails, the stored version stays unchanged, so the next start tries again.
        val liste = loadChangelog(state) ?: return@LaunchedEffect
        val neu = liste.filter { it.versionCode in (seen + 1)..appVersionCode }
        if (neu.isEmpty()) {
            state.store.set("last_seen_version", appVersionCode.toString())
            return@LaunchedEffect
        }
        whatsNew.value = neu
    }
    whatsNew.value?.let { liste ->
        WhatsNewDialog(liste) {
            // The seen version is saved only when the dialog closes. A dialog left open is shown
            // again on the next start.
            state.store.set("last_seen_version", appVersionCode.toString())
            whatsNew.value = null
        }
    }

    // Read during composition. The content lambda captures this entry, and a navigation change
    // recomposes the shell with the new one.
    val entry = state.nav.currentEntry
    // Shared by the fullscreen and shell branches, so both draw the same screen tree.
    val content: @Composable () -> Unit = {
        val screen = entry.screen
        // Zurück-Leiste auf tiefen Ebenen, außer im Player.
        val showBack = !fullscreen && state.nav.depth > 1
        Column(Modifier.fillMaxSize()) {
            if (showBack) {
                BackBar { state.nav.back() }
            }
            // Admin: Reiter-Leiste über dem Inhalt, außerhalb des gespeicherten Panels.
            if (!fullscreen && screen.showsAdminTabs()) {
                AdminTabs(state)
            }
            // Verwalten: eigene Reiter-Leiste.
            if (!fullscreen && screen.showsManageTabs()) {
                ManageTabs(state)
            }
            // The weight gives the panel the height left under the bars. The saveable provider
            // inside restores each entry's remembered state by its id when the user navigates
            // back.
            Box(Modifier.weight(1f).fillMaxWidth()) {
            // Zustand je Ebene – der Schlüssel ist die stabile Eintrags-ID.
            panels.SaveableStateProvider(entry.id) {
                // Diese Bildschirme laden bei Live-Meldungen neu.
                val liveSynchron = screen == Screen.Home ||
                    screen == Screen.Libraries ||
                    screen == Screen.Search ||
                    screen == Screen.Favorites ||
                    screen == Screen.Recommendations ||
                    screen is Screen.Library ||
                    screen is Screen.Movie ||
                    screen is Screen.Episode ||
                    screen is Screen.Series ||
                    screen is Screen.Season ||
                    screen is Screen.UserList ||
                    screen is Screen.People

                // Each entry brings its own cache. The live-reload flag is true only for the
                // browsing screens listed above, and false for profile, player, person, admin and
                // request screens.
                CompositionLocalProvider(
                    LocalScreenCache provides entry.cache,
                    LocalLiveReload provides liveSynchron,
                ) {
                when (val s = entry.screen) {
                    Screen.Home -> HomeScreen()
                    Screen.Libraries -> LibrariesScreen()
                    Screen.Search -> SearchScreen()
                    // Profile receives the logout callback from AppContent, which clears the
                    // profile and the stack.
                    Screen.Profile -> ProfileScreen(onLoggedOut)
                    Screen.Favorites -> FavoritesScreen()
                    Screen.Recommendations -> RecommendationsScreen()
                    is Screen.Library -> LibraryScreen(s.id, s.name)
                    is Screen.Movie -> VideoDetailScreen(s.id)
                    is Screen.Episode -> VideoDetailScreen(s.id)
                    is Screen.Series -> SeriesScreen(s.id)
                    is Screen.Season -> SeasonScreen(s.seriesId, s.number)
                    is Screen.Player -> de.beltevia.media.player.PlayerScreen(s)
                    is Screen.UserList -> UserListScreen(s.id)
                    is Screen.People -> PeopleScreen(s.type, s.name)
                    is Screen.Person -> PersonScreen(s.tmdbId)
                    is Screen.PersonLookup -> PersonLookupScreen(s.name, s.tvdbPersonId, s.seriesId)
                    // AdminHome and AdminLibraries both show the libraries screen, just as Movie
                    // and Episode both use the video detail screen.
                    Screen.AdminHome -> AdminLibrariesScreen()
                    Screen.AdminMailTemplates -> AdminMailTemplatesScreen()
                    Screen.AdminActivity -> AdminActivityScreen()
                    Screen.AdminLibraries -> AdminLibrariesScreen()
                    Screen.AdminSegments -> AdminSegmentsScreen()
                    is Screen.AdminMetaSeries -> AdminMetaSeriesScreen(s.id, s.title)
                    is Screen.AdminSegmentsSeries -> AdminSegmentsSeriesScreen(s.id, s.title)
                    Screen.AdminGenres -> AdminGenresScreen()
                    Screen.AdminUsers -> AdminUsersScreen()
                    Screen.AdminMail -> AdminMailScreen()
                    Screen.AdminSettings -> AdminSettingsScreen()
                    Screen.AdminRequestLimits -> AdminRequestLimitsScreen()
                    Screen.AdminMetadata -> AdminMetadataScreen()
                    is Screen.AdminVideo -> AdminVideoScreen(s.id, s.open)
                    is Screen.AdminSeries -> AdminSeriesScreen(s.id, s.open)
                    Screen.AdminBranding -> AdminBrandingScreen()
                    Screen.AdminTelegram -> AdminTelegramScreen()
                    // For the browse case, "series" is labelled "Serien" and any other type
                    // "Filme", with a null list key.
                    Screen.Requests -> RequestsHomeScreen()
                    is Screen.RequestList -> RequestGridScreen(s.title, s.key)
                    is Screen.RequestBrowse -> RequestGridScreen(
                        if (s.type == "series") "Serien" else "Filme", null, s.type,
                    )
                    is Screen.RequestDetail -> RequestDetailScreen(s.kind, s.tmdbId)
                    is Screen.RequestTitle -> RequestDetailScreen(s.mediaType, s.tmdbId)
                    Screen.MyRequests -> MyRequestsScreen()
                    Screen.AllRequests -> AllRequestsScreen()
                    Screen.ManageRequests -> ManageRequestsScreen()
                    Screen.Changelog -> ChangelogScreen()
                    Screen.Suggestions -> SuggestionsScreen()
                }
            }
            }
            }
        }
    }

    // Fullscreen bypasses WebShell and padding, so the player fills the whole surface.
    if (fullscreen) {
        content()
    } else {
        // Auf dem Desktop volle Fläche, sonst Abstand zu den System-Leisten.
        val shell: Modifier = if (layout.kind == DeviceKind.DESKTOP) {
            Modifier.fillMaxSize()
        } else {
            Modifier.fillMaxSize().safeDrawingPadding()
        }
        // On desktop the shell fills the surface with no insets. Other device kinds add
        // safeDrawingPadding to keep content clear of the system bars.
        Box(shell) {
            // WebShell wraps the shared content and also receives the logout callback.
            de.beltevia.media.ui.WebShell(state, onLoggedOut) { content() }
        }
    }
}

// Admin-Bildschirme erkennt man am Klassennamen.
private fun Screen.isAdmin(): Boolean {
    // simpleName is null for anonymous classes, which count as non-admin. Example:
    // Screen.AdminUsers gives "AdminUsers", so the check returns true.
    val name = this::class.simpleName ?: return false
    return name.startsWith("Admin")
}
