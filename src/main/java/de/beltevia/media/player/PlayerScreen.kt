/*
 * Plays one video full screen. It draws the platform video surface and stacks subtitles, a
 * buffering spinner, a fading control overlay, skip and next buttons, a countdown, an error box
 * and dialogs over it. A PlayerController is rebuilt whenever the video id changes, and the
 * player's snapshot is collected as Compose state. Volume, mute and fit mode are loaded from
 * app.store once and written back by effects whenever they change. Keys, pointer input and overlay
 * buttons all write the same MutableState holders and call touch, which restarts the auto-hide
 * timer. The stream's end, autoNext and the countdown all go through goNext, which replaces the
 * screen with the next episode or random pick, or navigates back.
 */
package de.beltevia.media.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.beltevia.media.Accent
import de.beltevia.media.AppState
import de.beltevia.media.DeviceKind
import de.beltevia.media.PlatformBackHandler
import de.beltevia.media.PlatformPlayer
import de.beltevia.media.PlayerCursorEffect
import de.beltevia.media.PlayerSnapshot
import de.beltevia.media.PlayerWindowEffect
import de.beltevia.media.Screen
import de.beltevia.media.VideoSurface
import de.beltevia.media.accent
import de.beltevia.media.api.PlayResponse
import de.beltevia.media.hiddenPointerIcon
import de.beltevia.media.rememberPlatformPlayer
import de.beltevia.media.rememberRandom
import de.beltevia.media.ui.LayoutInfo
import de.beltevia.media.ui.LocalApp
import de.beltevia.media.ui.LocalLayout
import de.beltevia.media.ui.NOutlinedButton
import de.beltevia.media.ui.formatClock
import de.beltevia.media.ui.languageName
import kotlinx.coroutines.delay

/**
 * The keys are the fit mode strings stored under "player_fit"; "original" is the default.
 * Keys must match the mode strings in cycleFit. Every mode it produces has an entry here, so the
 * label lookup never yields null.
 */
private val FIT_LABEL = mapOf(
    "original" to "Original",
    "zoom" to "Füllen",
    "stretch" to "Strecken",
)

/**
 * Per-screen UI state is kept in remembered MutableState holders rather than bare delegates, so
 * the same holders can be passed to helpers such as onKey, playerBar and handleBack that read and
 * write them outside composition. These remember calls have no keys, so they survive a change of
 * screen.videoId within the same composition; only the controller below is keyed on the id.
 */
@Composable
fun PlayerScreen(screen: Screen.Player) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // This single player instance is shared by the controller, the effects, the video surface and
    // every input handler.
    val player = rememberPlatformPlayer()
    val scope = rememberCoroutineScope()

    // Ein neues Video bedeutet einen neuen Controller.
    val controller = remember(screen.videoId) {
        // The scope comes from rememberCoroutineScope, so it is cancelled when PlayerScreen leaves
        // the composition.
        PlayerController(app, screen.videoId, player, scope, screen.random, screen.chained)
    }

    // The State object itself is kept, not just its value, so playerBar's click lambdas can read
    // snapshot.value when they run rather than a value captured at composition.
    val snapshotState = player.state.collectAsState()
    val state by snapshotState
    // Controls start visible each time the screen is composed.
    val controlsState = remember { mutableStateOf(true) }
    var controlsVisible by controlsState
    // Serves only as a LaunchedEffect key. Each increment restarts the auto-hide delay even when
    // controlsVisible is already true.
    val interactTickState = remember { mutableStateOf(0) }
    var interactTick by interactTickState
    // Names which track dialog is open, or null for none. An open sheet also holds off auto-hide.
    val sheetState = remember { mutableStateOf<Sheet?>(null) }
    var sheet by sheetState
    // Preview time while the timeline is being dragged. While it is non-null it replaces the
    // playback position for the clock, the thumb and the subtitle lookup.
    val dragState = remember { mutableStateOf<Double?>(null) }
    val dragPosition by dragState

    // Fullscreen and the window effect toggle apply only on desktop. Elsewhere the window
    // effect stays on.
    val isDesktop = layout.kind == DeviceKind.DESKTOP
    // Starts as true on every composition and, unlike volume, mute and fit, is never written to
    // the store.
    val fullscreenState = remember { mutableStateOf(true) }
    val fullscreen by fullscreenState
    // A missing or non-numeric stored value falls back to 1f. For example, a stored "0.35" gives
    // 0.35f.
    val volumeState = remember { mutableStateOf(app.store.get("player_volume")?.toFloatOrNull() ?: 1f) }
    val volume by volumeState
    // Muted only when the stored value is exactly "1". Any other value, or none, means unmuted.
    val mutedState = remember { mutableStateOf(app.store.get("player_muted") == "1") }
    val muted by mutedState
    // Defaults to "original" when nothing is stored. Any stored string is used as it is; cycleFit
    // turns an unknown mode into "original" on the next press.
    val fitState = remember { mutableStateOf(app.store.get("player_fit") ?: "original") }
    val fit by fitState
    // Transient centred label naming the new fit mode; the effect below clears it after 1.5 s.
    val fitHintState = remember { mutableStateOf<String?>(null) }
    var fitHint by fitHintState

    // Bildanpassung anwenden und merken.
    LaunchedEffect(fit, controller.plan) {
        // The effect is also keyed on controller.plan, so the mode is applied again each time a
        // new plan arrives, not only when the mode changes.
        player.setFitMode(fit)
        app.store.set("player_fit", fit)
    }

    // A new hint string changes the key, which cancels the running delay and starts a fresh 1.5 s.
    // Consecutive presses always give different labels ("Bild: Füllen", then "Bild: Strecken"), so
    // each one stays visible for the full time.
    LaunchedEffect(fitHint) {
        if (fitHint != null) {
            delay(1500)
            fitHint = null
        }
    }

    // Fenster-Effekt des Players; am Desktop nur, solange fullscreen gesetzt ist.
    PlayerWindowEffect(!isDesktop || fullscreen)

    // The cursor effect is active only while the controls are hidden.
    PlayerCursorEffect(!controlsVisible)

    // Lautstärke auf den Player anwenden und merken.
    LaunchedEffect(volume, muted, controller.plan) {
        // Plan is a key here as well, so volume and mute are applied again to each new plan. A
        // Float written with toString, such as 0.85f becoming "0.85", parses back through
        // toFloatOrNull at startup, and "1"/"0" matches the check used when reading mute.
        player.setVolume(volume, muted)
        app.store.set("player_volume", volume.toString())
        app.store.set("player_muted", if (muted) "1" else "0")
    }

    // Read on each composition and captured by the stream-end effect, which uses the value current
    // when that effect was launched.
    val nextId = controller.nextId

    // Both effects are keyed on the video id. When the id changes, the old controller's dispose
    // runs before the new controller's start.
    LaunchedEffect(screen.videoId) { controller.start() }
    DisposableEffect(screen.videoId) {
        onDispose { PlayerDisposeResult(controller, player).dispose() }
    }

    // Auto-Hide der Controls nach Inaktivität.
    LaunchedEffect(controlsVisible, interactTick, state.isPlaying, sheet) {
        // All three conditions are needed: controls shown, playing, and no dialog. A paused video
        // keeps its controls up indefinitely. Any key change cancels the pending delay; for
        // example, a key press 3 s after showing bumps interactTick, and hiding moves to 6.5 s.
        if (controlsVisible && state.isPlaying && sheet == null) {
            delay(3500)
            controlsVisible = false
        }
    }

    // Player-Fehler an den Controller melden.
    LaunchedEffect(state.error) {
        // Keyed on the error value, so a report happens only when the error changes, not on every
        // recomposition.
        if (state.error != null) controller.onPlayerError(state)
    }

    // Ende des Streams: weiter zum nächsten Titel oder zurück.
    LaunchedEffect(state.ended) {
        // Moving on needs both onEnded returning true and a nextId; otherwise the screen navigates
        // back.
        if (state.ended) {
            if (controller.onEnded(state) && nextId != null) {
                goNext(controller, app, screen)
            } else {
                app.nav.back()
            }
        }
    }

    // Automatisch zum nächsten Titel wechseln.
    LaunchedEffect(controller.autoNext) {
        // autoNext is the key, so this runs each time the flag changes and acts only when it
        // becomes true.
        if (controller.autoNext) goNext(controller, app, screen)
    }

    // Weiterschauen-Prüfung zählt sekündlich herunter und beendet bei 0.
    LaunchedEffect(controller.stillAsk) {
        // Each write of remaining - 1 changes the key and relaunches this effect, which gives one
        // tick per second. Starting at 3, the value goes 3, 2, 1, 0, and at 0 the prompt is
        // cleared and the screen goes back, about 3 s after the start.
        val remaining = controller.stillAsk ?: return@LaunchedEffect
        if (remaining <= 0) {
            controller.stillAsk = null
            app.nav.back()
            return@LaunchedEffect
        }
        delay(1000)
        // The null check keeps a prompt that was answered during the delay from being brought back
        // with a lower count.
        if (controller.stillAsk != null) controller.stillAsk = remaining - 1
    }

    // Hinweismeldungen verblassen von selbst.
    LaunchedEffect(controller.notice) {
        // A new notice restarts the 5 s timer because the key changes.
        if (controller.notice != null) {
            delay(5000)
            controller.notice = null
        }
    }

    // The fullscreen holder is passed instead of its value, so the back press sees the state
    // current at press time.
    PlatformBackHandler { handleBack(isDesktop, app, fullscreenState) }

    // A pending seek target wins over the player-derived position, so the thumb does not jump back
    // while the seek completes.
    val position = controller.seekTarget ?: controller.absolute(state)
    // Only the displayed position follows the drag. The undragged position is still used for
    // buffer-ahead figures and for the retry load.
    val shownPosition = dragPosition ?: position
    val duration = controller.duration
    val plan = controller.plan

    // Player-Fokus für Tastatursteuerung
    val focusRequester = remember { FocusRequester() }
    // Wrapped in runCatching so a failed focus request, such as one on a requester not yet
    // attached, does not crash the screen.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }

    // Cursor ausblenden, solange die Controls verborgen sind.
    val hiddenCursor = if (!controlsVisible) hiddenPointerIcon else null
    // With overrideDescendants set to true, the hidden icon also applies over child elements.
    val playerCursorModifier = if (hiddenCursor != null) {
        Modifier.pointerHoverIcon(hiddenCursor, true)
    } else Modifier

    // focusRequester comes before focusable so the request targets this node. onPreviewKeyEvent
    // sees keys before any child does. A fresh PlayerKeyHandler is built on every event and called
    // with it, and its Boolean result decides whether the event is consumed.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .then(playerCursorModifier)
            .onPreviewKeyEvent { event ->
                PlayerKeyHandler(
                    isDesktop, controller, player, mutedState, volumeState, fitState,
                    fitHintState, fullscreenState, controlsState, interactTickState,
                )(event)
            },
    ) {
        // Drawn first, so every later child of the Box is stacked over the video.
        VideoSurface(player, Modifier.fillMaxSize())

        // Zeigerbewegungen wecken die Controls wieder.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // Both pointerInput blocks are keyed on Unit and installed once. They still
                    // act on current values because they receive State holders, not snapshots of
                    // values.
                    awaitPointerEventScope { handlePointerActivity(controlsState, interactTickState) }
                }
                .pointerInput(
                    Unit, PlayerTapHandler(isDesktop, controller, player, fullscreenState, controlsState, interactTickState),
                ),
        )

        // Liest die Cue-Version, damit neu geladene Untertitel neu gezeichnet werden.
        controller.cuesVersion
        // Untertitel über dem Video.
        val subtitle = controller.subtitleAt(shownPosition)
        // The subtitle is raised to 150 dp while the controls show, to clear the bottom bar, and
        // sits at 28 dp otherwise.
        if (subtitle != null) {
            Box(
                Modifier.fillMaxSize()
                    .padding(
                        start = 24.dp,
                        end = 24.dp,
                        bottom = if (controlsVisible) 150.dp else 28.dp,
                    ),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Phones get 17 sp text and other layouts 24 sp.
                Text(
                    subtitle,
                    Modifier.background(Color(0x99000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = if (layout.isPhone) 17.sp else 24.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The spinner is left out once there is an error box or playback has stopped.
        if (state.isBuffering && controller.error == null && !controller.stopped) {
            CircularProgressIndicator(
                Modifier.align(Alignment.Center).size(56.dp),
                color = Accent,
            )
        }

        // Control-Overlay
        AnimatedVisibility(
            visible = controlsVisible && !controller.stopped,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Hidden whenever the controller is stopped, even if controlsVisible is true. The
            // overlay gets the state holders so its buttons can write them directly.
            playerBar(
                app, controller, controlsState, interactTickState, snapshotState, player, plan, duration,
                shownPosition, dragState, layout, position, nextId, screen, isDesktop, sheetState,
                fitState, fitHintState, mutedState, volumeState, fullscreenState,
            )
        }

        // Hinweis-Toast oben.
        val toast = controller.notice ?: controller.subtitleNotice?.takeIf { controlsVisible }
        // A controller notice is always shown; the subtitle notice appears only while the controls
        // are visible. When both exist, the notice wins.
        if (toast != null) {
            Text(
                toast,
                Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 56.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
            )
        }

        // Kurzer Hinweis zur Bildanpassung.
        fitHint?.let {
            // Shown until the fit-hint effect sets it back to null.
            Text(
                it,
                Modifier.align(Alignment.Center)
                    .background(Color(0xCC000000), RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White,
            )
        }

        // Button für die aktuelle Überspring-Zone.
        controller.skipZone?.let { zone ->
            if (controller.countdown == null && !controller.inIntro) {
                // Hidden during a countdown or an intro, whose boxes use the same bottom-end slot
                // and padding. The click reads player.state.value at click time instead of the
                // composed snapshot.
                Button(
                    onClick = { controller.skipZoneNow(player.state.value) },
                    modifier = Modifier.align(Alignment.BottomEnd).safeDrawingPadding()
                        .padding(16.dp).padding(bottom = 90.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xE6141414), contentColor = Color.White,
                    ),
                    border = BorderStroke(1.dp, Color(0x99FFFFFF)),
                ) { Text(zone.first, fontWeight = FontWeight.SemiBold) }
            }
        }

        // Intro bzw. Abspann überspringen.
        if (controller.countdown == null &&
            (controller.inIntro || (controller.inCredits && controller.meta?.nextEpisodeId == null))
        ) {
            // Shown for an intro, or for credits only when there is no next episode. Credits with
            // a next episode are left to the countdown and goNext. In credits the click finishes
            // the episode and then navigates back.
            Button(
                onClick = {
                    if (controller.inIntro) controller.skipIntro(player.state.value)
                    else { controller.finishEpisode(); app.nav.back() }
                },
                modifier = Modifier.align(Alignment.BottomEnd).safeDrawingPadding()
                    .padding(16.dp).padding(bottom = 90.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xE6141414), contentColor = Color.White,
                ),
                border = BorderStroke(1.dp, Color(0x99FFFFFF)),
            ) { Text(if (controller.inIntro) "Intro überspringen" else "Abspann überspringen", fontWeight = FontWeight.SemiBold) }
        }

        // Uses the same bottom-end position as the skip buttons.
        if (controller.introSkippedNote) {
            Text(
                "Intro übersprungen",
                Modifier.align(Alignment.BottomEnd).safeDrawingPadding()
                    .padding(16.dp).padding(bottom = 90.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
            )
        }

        // Countdown bis zum nächsten Titel.
        val countdown = controller.countdown
        // Shown whenever a countdown value exists. Its label depends on whether the metadata names
        // a next episode.
        if (countdown != null) {
            Column(
                Modifier.align(Alignment.BottomEnd).safeDrawingPadding()
                    .padding(16.dp).padding(bottom = 90.dp)
                    .background(Color(0xEE141414), RoundedCornerShape(8.dp))
                    .padding(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Without a next episode, the box describes a random pick and shows that
                // candidate's title when one exists.
                val hasNext = controller.meta?.nextEpisodeId != null
                Text(
                    (if (hasNext) "Nächste Folge in " else "🎲 Nächster Zufallsfilm in ") + "$countdown s",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
                if (!hasNext) controller.randomNext?.let { Text(it.title, color = Color(0xFFB3B3B3)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Starting now takes the same path as the automatic switch. Dismissing sets
                    // nextDismissed and clears the countdown.
                    Button(onClick = { goNext(controller, app, screen) }) {
                        Text("Jetzt starten")
                    }
                    NOutlinedButton(onClick = { controller.nextDismissed = true; controller.countdown = null }) {
                        Text("Nicht mehr anzeigen")
                    }
                }
            }
        }

        // Fehler mit Möglichkeit zum erneuten Versuch.
        controller.error?.let { err ->
            Column(
                Modifier.align(Alignment.Center).padding(24.dp)
                    .background(Color(0xEE141414), RoundedCornerShape(8.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // err is the controller's message text, shown as it is.
                Text(err, color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Retries at the undragged position with the current audio index. With no
                    // plan, null is passed for the index.
                    Button(onClick = { controller.load(position, plan?.audioIndex) }) { Text("Erneut versuchen") }
                    NOutlinedButton(onClick = { app.nav.back() }) { Text("Zurück") }
                }
            }
        }

        // Weiterschauen-Prüfung.
        controller.stillAsk?.let { remaining ->
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    Button(onClick = { controller.confirmStillWatching() }) { Text("Ja, weiterschauen") }
                },
                dismissButton = {
                    TextButton(onClick = { controller.stillAsk = null; app.nav.back() }) { Text("Nein, beenden") }
                },
                title = { Text("Noch da?") },
                text = { Text("Du schaust seit über zwei Stunden am Stück. Ohne Antwort endet die Wiedergabe in $remaining s.") },
            )
        }

        // Admin-Nachricht.
        controller.adminMessage?.let { message ->
            AlertDialog(
                onDismissRequest = {
                    if (!controller.stopped) controller.adminMessage = null
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (controller.stopped) app.nav.back()
                        else controller.adminMessage = null
                    }) {
                        // While the controller is stopped, tapping outside does nothing and the
                        // single button navigates back. Otherwise both tapping outside and OK just
                        // clear the message.
                        Text(if (controller.stopped) "Zurück" else "OK")
                    }
                },
                text = { Text(message) },
            )
        }

        // Closing the dialog sets the sheet back to null, which also lets auto-hide resume.
        sheet?.let { open ->
            TrackDialog(open, controller, state) { sheet = null }
        }
    }
}

/**
 * Thin read/write accessors over MutableState. The helpers below use them so they can work on the
 * shared holders outside composition.
 */
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readCounter(state: MutableState<Int>) = state.value
private fun writeCounter(state: MutableState<Int>, v: Int) { state.value = v }
private fun readSheet(state: MutableState<Sheet>) = state.value
private fun readNumber(state: MutableState<Double>) = state.value
private fun readFullscreen(state: MutableState<Boolean>) = state.value
private fun writeFullscreen(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readVolume(state: MutableState<Float>) = state.value
private fun writeVolume(state: MutableState<Float>, v: Float) { state.value = v }
private fun readMuted(state: MutableState<Boolean>) = state.value
private fun writeMuted(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readFit(state: MutableState<String>) = state.value
private fun readLabel(state: MutableState<String>) = state.value
private fun writeFit(state: MutableState<String>, v: String) { state.value = v }
private fun writeLabel(state: MutableState<String?>, v: String) { state.value = v }

// Zyklisch zwischen den drei Einpassungs-Modi wechseln ("original", "zoom",
// "stretch") und dabei zugleich die sichtbare Beschriftung nachziehen (die hängt
// über FIT_LABEL am Modus).
private fun cycleFit(fitState: MutableState<String>, labelState: MutableState<String?>) {
    // Cycles original, zoom, stretch, then back to original; any other string also goes to
    // "original". For example, "zoom" becomes "stretch" and the hint reads "Bild: Strecken".
    val cur = readFit(fitState)
    val next = when (cur) {
        "original" -> "zoom"
        "zoom" -> "stretch"
        else -> "original"
    }
    writeFit(fitState, next)
    // The label is built from the value just written, so it always names the new mode.
    writeLabel(labelState, "Bild: " + FIT_LABEL[readFit(fitState)])
}

// Zur nächsten Episode bzw. zum nächsten Zufallsvideo wechseln, sonst zurück;
// im Abspann wird die laufende Episode vorher abgeschlossen
private fun goNext(controller: PlayerController, state: AppState, screen: Screen.Player) {
    // Finishes the episode first only when credits are running and a next episode exists. The
    // credits button in PlayerScreen calls finishEpisode itself in the other case.
    if (controller.inCredits && controller.meta?.nextEpisodeId != null) controller.finishEpisode()
    val nextEpisode = controller.meta?.nextEpisodeId
    val randomCandidate = controller.randomNext
    when {
        // A next episode takes priority over a random pick. It opens with chained = true, and no
        // random flag is passed.
        nextEpisode != null ->
            state.nav.replace(Screen.Player(videoId = nextEpisode, chained = true))
        controller.isRandomRun() && randomCandidate != null -> {
            // The pick is recorded with rememberRandom before the screen is replaced, and the
            // random flag of the current screen carries over.
            state.rememberRandom(randomCandidate.id)
            state.nav.replace(Screen.Player(videoId = randomCandidate.id, random = screen.random))
        }
        else -> state.nav.back()
    }
}

// Zurück-Taste: ist der Zustand gesetzt, wird er zuerst zurückgenommen, sonst zurück navigieren
private fun handleBack(isDesktop: Boolean, state: AppState, fullscreen: MutableState<Boolean>) {
    // On desktop with fullscreen set, the first Back only clears fullscreen and a second Back
    // navigates.
    when {
        // Off desktop, Back always navigates, even when fullscreen is set.
        isDesktop && readFullscreen(fullscreen) -> writeFullscreen(fullscreen, false)
        else -> state.nav.back()
    }
}

// Aktivität melden: Flag setzen und Zähler erhöhen
internal fun touch(touched: MutableState<Boolean>, generation: MutableState<Int>) {
    // Setting the flag alone would not restart the auto-hide timer when the controls are already
    // visible. The counter increment changes a key of that effect every time.
    writeFlag(touched, true)
    writeCounter(generation, readCounter(generation) + 1)
}

// Tastenkürzel: Space/K Wiedergabe/Pause, Pfeile links/rechts ±10 s, hoch/runter Lautstärke,
// Z Bildgröße, M und F schalten je einen Zustand um. Solange stillAsk offen ist, werden keine
// Tasten behandelt.
internal fun onKey(
    controller: PlayerController,
    player: PlatformPlayer,
    muted: MutableState<Boolean>,
    volume: MutableState<Float>,
    fitMode: MutableState<String>,
    fitHint: MutableState<String?>,
    fullscreen: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    generation: MutableState<Int>,
    event: KeyEvent,
): Boolean {
    // Only key-down events are handled. Returning false lets the event keep propagating, so while
    // the still-watching prompt is open every key passes through to it.
    if (event.type != KeyEventType.KeyDown || controller.stillAsk != null) return false
    // A single snapshot read decides play versus pause and is passed to the skip calls.
    val snap = player.state.value
    val consumed = when (event.key) {
        Key.Spacebar, Key.K -> { if (snap.isPlaying) player.pause() else player.play(); true }
        // Left and right skip by 10 s through the controller, with the same call and amounts as
        // the on-screen replay and forward buttons.
        Key.DirectionLeft -> { controller.skip(-10.0, snap); true }
        Key.DirectionRight -> { controller.skip(10.0, snap); true }
        Key.DirectionUp -> {
            writeMuted(muted, false)
            // Steps of 0.05 are clamped to 0..1. For example, 0.98 goes to 1.0. Only the Up key
            // also unmutes.
            writeVolume(volume, (readVolume(volume) + 0.05f).coerceAtMost(1f)); true
        }
        // Clamped at 0, so 0.03 goes to 0.0. Turning the volume down leaves the mute flag
        // unchanged.
        Key.DirectionDown -> { writeVolume(volume, (readVolume(volume) - 0.05f).coerceAtLeast(0f)); true }
        // Z goes through the same cycleFit as the fit button, so the centred hint also appears.
        Key.Z -> { cycleFit(fitMode, fitHint); true }
        Key.M -> { writeMuted(muted, !readMuted(muted)); true }
        // F flips the holder on every platform, but only desktop reads it for the window effect
        // and for Back, so elsewhere it has no visible effect.
        Key.F -> { writeFullscreen(fullscreen, !readFullscreen(fullscreen)); true }
        else -> false
    }
    // Only consumed keys count as activity and reveal the controls.
    if (consumed) touch(controls, generation)
    return consumed
}

// Eingeblendete Steuerelemente des Players: Titelzeile oben, Play/Pause in der Mitte,
// Zeitleiste und Steuer-Leiste unten.
@Composable
private fun AnimatedVisibilityScope.playerBar(
    state: AppState,
    controller: PlayerController,
    controlsVisible: MutableState<Boolean>,
    touchTick: MutableState<Int>,
    snapshot: State<PlayerSnapshot>,
    player: PlatformPlayer,
    response: PlayResponse?,
    totalSec: Double,
    positionSec: Double,
    seekPosition: MutableState<Double?>,
    info: LayoutInfo,
    currentSec: Double,
    nextTarget: String?,
    playerScreen: Screen.Player,
    isDesktop: Boolean,
    sheet: MutableState<Sheet?>,
    fitMode: MutableState<String>,
    fitHint: MutableState<String?>,
    muted: MutableState<Boolean>,
    volume: MutableState<Float>,
    fullscreen: MutableState<Boolean>,
) {
    // The dim layer covers the whole screen while the overlay is visible.
    Box(
        // Abgedunkelter Hintergrund unter den Steuerelementen
        modifier = Modifier.fillMaxSize().background(Color(0x66000000)),
    ) {
        // Titel oben — mit Auszeichnung fuer Serienfolgen
        Row(
            Modifier.fillMaxWidth()
                .safeDrawingPadding()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button navigates directly and skips handleBack's first step of leaving
            // fullscreen.
            IconButton(onClick = { state.nav.back() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurueck", tint = Color.White)
            }
            val m = controller.meta
            // For an episode with series "X", season 2, episode 5 and title "Y", the line reads "X
            // · S2 E5 · Y". A null series title leaves the first part empty, and with no metadata
            // the title is empty.
            val title = if (m?.mediaType == "episode")
                "${m.seriesTitle ?: ""} · S${m.seasonNumber} E${m.episodeNumber} · ${m.title}"
            else m?.title ?: ""
            Text(
                text = title,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Only a random run gets the Stop button, which sets randomStopped and counts as
            // activity.
            if (controller.isRandomRun()) {
                Spacer(Modifier.weight(1f))
                NOutlinedButton(
                    onClick = {
                        controller.randomStopped = true
                        touch(controlsVisible, touchTick)
                    },
                ) {
                    Icon(Icons.Filled.Stop, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Stop")
                }
            }
        }
        // Große Play/Pause in der Mitte
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The side buttons are 56 dp and the middle play button is 76 dp.
            RoundButton(56.dp, { seekBack(controller, snapshot, controlsVisible, touchTick) }) {
                Icon(
                    Icons.Filled.Replay10,
                    "10 Sekunden zurück",
                    modifier = Modifier.size(36.dp),
                    tint = Color.White,
                )
            }
            // The icon and its description follow snapshot.value on each recomposition.
            RoundButton(76.dp, { togglePlayback(player, snapshot, controlsVisible, touchTick) }) {
                Icon(
                    if (snapshot.value.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (snapshot.value.isPlaying) "Pause" else "Abspielen",
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
            RoundButton(56.dp, { seekForward(controller, snapshot, controlsVisible, touchTick) }) {
                Icon(
                    Icons.Filled.Forward10,
                    "10 Sekunden vor",
                    modifier = Modifier.size(36.dp),
                    tint = Color.White,
                )
            }
        }
        // Steuer-Leiste unten
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .safeDrawingPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Puffer-Enden: Client-Puffer und, bei HLS, der vom Server bereits
            // bereitgestellte Bereich.
            val isHls = response?.mode == "hls"
            // bufferedSec is shifted by the controller offset to land on the full timeline. For
            // example, an offset of 600 and 30 s buffered put the client end at 630. For HLS, the
            // server end is the larger of offset plus stream duration and serverReady: an offset
            // of 600, a duration of 120 and a serverReady of 900 give 900. Without HLS it is 0.
            val clientEndPos = controller.offset + snapshot.value.bufferedSec
            val serverEndPos = if (isHls) {
                maxOf(
                    controller.offset + snapshot.value.durationSec,
                    controller.serverReady ?: 0.0,
                )
            } else 0.0
            // onDrag writes the preview holder read as dragPosition in PlayerScreen, and onSeek
            // clears it again through seekTo.
            Timeline(
                duration = totalSec,
                position = positionSec,
                buffered = clientEndPos,
                ready = serverEndPos,
                offset = controller.offset,
                hls = isHls,
                onDrag = { seekPosition.value = it; touch(controlsVisible, touchTick) },
                onSeek = { seekTo(controller, player, seekPosition, controlsVisible, touchTick, it) },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clock uses positionSec, which follows a drag preview while one is active.
                Text(formatClock(positionSec) + " / " + formatClock(totalSec), color = Color.White,
                    style = MaterialTheme.typography.bodySmall)
                // Puffer-Vorhalt über der aktuellen Position (Client / Server),
                // nicht auf dem Phone.
                if (!info.isPhone) {
                    Spacer(Modifier.size(10.dp))
                    // Ahead amounts are measured from the real position, not the drag preview, and
                    // clamped at zero. For example, a client end of 630 at position 610 shows 20
                    // s. The server part appears only for HLS with a positive end.
                    val serverNote = if (isHls && serverEndPos > 0)
                        " · Server ${formatClock((serverEndPos - currentSec).coerceAtLeast(0.0))}" else ""
                    Text(
                        "Puffer ${formatClock((clientEndPos - currentSec).coerceAtLeast(0.0))}$serverNote",
                        color = Color(0xFFB3B3B3), style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Tonspur / Untertitel / Qualitaet / Bildmodus als Leisten-Buttons
                if ((response?.audioTracks?.size ?: 0) > 1) {
                    IconButton(onClick = { sheet.value = Sheet.AUDIO }) {
                        Icon(Icons.Filled.GraphicEq, "Tonspur", tint = Color.White)
                    }
                }
                if ((response?.subtitleTracks?.size ?: 0) > 0) {
                    IconButton(onClick = { sheet.value = Sheet.SUBTITLE }) {
                        // The icon is tinted with the accent while any subtitle is active.
                        Icon(
                            Icons.Filled.Subtitles, "Untertitel",
                            tint = if (controller.activeSubtitle == null) Color.White else accent,
                        )
                    }
                }
                if ((response?.qualities?.size ?: 0) > 0) {
                    IconButton(onClick = { sheet.value = Sheet.QUALITY }) { Text("HD", color = Color.White, fontWeight = FontWeight.Bold) }
                }
                // Bildmodus zyklisch
                IconButton(onClick = { cycleFit(fitMode, fitHint); touch(controlsVisible, touchTick) }) {
                    // The icon and its description follow the current mode. On desktop the
                    // description adds the (Z) shortcut.
                    Icon(fitIcon(fitMode.value), fitLabel(fitMode.value, isDesktop), tint = Color.White)
                }
                // Weiter zur naechsten Folge / zum naechsten Zufallstitel
                if (nextTarget != null) {
                    IconButton(onClick = { goNext(controller, state, playerScreen) }) {
                        Icon(
                            Icons.Filled.SkipNext,
                            if (controller.meta?.nextEpisodeId != null) "Nächste Folge" else "Nächster Zufallsfilm",
                            tint = Color.White,
                        )
                    }
                }
                // Lautstaerke (nur wenn die Plattform sie steuern kann)
                if (player.hasVolumeControl) {
                    // Shows the off icon when muted or when the volume is exactly 0.
                    IconButton(onClick = { muted.value = !muted.value; touch(controlsVisible, touchTick) }) {
                        Icon(
                            if (muted.value || volume.value == 0f) Icons.AutoMirrored.Filled.VolumeOff
                            else Icons.AutoMirrored.Filled.VolumeUp,
                            if (muted.value) "Ton an (M)" else "Stumm (M)",
                            tint = Color.White,
                        )
                    }
                    // While muted the slider shows 0 but the stored volume stays the same. Moving
                    // the slider unmutes. The slider's default 0..1 range matches the clamping in
                    // onKey.
                    Slider(
                        value = if (muted.value) 0f else volume.value,
                        onValueChange = { muted.value = false; volume.value = it; touch(controlsVisible, touchTick) },
                        modifier = Modifier.width(110.dp),
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = accent),
                    )
                }
                // Vollbild
                if (isDesktop) {
                    // Shown only on desktop, where the fullscreen holder drives the window effect.
                    IconButton(onClick = { fullscreen.value = !fullscreen.value; touch(controlsVisible, touchTick) }) {
                        Icon(
                            if (fullscreen.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                            if (fullscreen.value) "Vollbild verlassen (F)" else "Vollbild (F)",
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

// ±10 s, Wiedergabe/Pause und Sprung auf der Zeitleiste; jede Bedienung hält die Controls offen.
private fun seekBack(controller: PlayerController, snapshot: State<PlayerSnapshot>, controlsVisible: MutableState<Boolean>, touchTick: MutableState<Int>) {
    controller.skip(-10.0, snapshot.value)
    touch(controlsVisible, touchTick)
}

private fun seekForward(controller: PlayerController, snapshot: State<PlayerSnapshot>, controlsVisible: MutableState<Boolean>, touchTick: MutableState<Int>) {
    controller.skip(10.0, snapshot.value)
    touch(controlsVisible, touchTick)
}

private fun togglePlayback(player: PlatformPlayer, snapshot: State<PlayerSnapshot>, controlsVisible: MutableState<Boolean>, touchTick: MutableState<Int>) {
    // Reads the snapshot at click time, so the action fits the current play state.
    if (snapshot.value.isPlaying) player.pause() else player.play()
    touch(controlsVisible, touchTick)
}

// Beendet die Vorschau des Ziehens und springt ans Ziel.
private fun seekTo(
    controller: PlayerController,
    player: PlatformPlayer,
    seekPosition: MutableState<Double?>,
    controlsVisible: MutableState<Boolean>,
    touchTick: MutableState<Int>,
    target: Double,
) {
    // The preview is cleared before seeking, so the display falls back to the controller's seek
    // target instead of staying at the drag point.
    seekPosition.value = null
    controller.seekTo(target, player.state.value)
    touch(controlsVisible, touchTick)
}

/**
 * Any mode other than zoom or stretch, including "original", shows the fit-screen icon.
 */
private fun fitIcon(mode: String): ImageVector = when (mode) {
    "zoom" -> Icons.Filled.ZoomOutMap
    "stretch" -> Icons.Filled.AspectRatio
    else -> Icons.Filled.FitScreen
}

// Am Desktop mit Tastenkürzel, wie die übrigen Leisten-Buttons.
private fun fitLabel(mode: String, isDesktop: Boolean): String =
    "Bild: " + FIT_LABEL[mode] + if (isDesktop) " (Z)" else ""

/** Zeit unter der horizontalen Position [x] einer Zeitleiste von [widthPx] Pixeln. */
internal fun timeAt(widthPx: Float, duration: Double, x: Float): Double =
    (x / widthPx).coerceIn(0f, 1f) * duration

@Composable
private fun RoundButton(
    size: Dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // clip comes before background and clickable, so the backdrop and the click indication are
    // drawn circular.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0x66000000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Seek bar: a tap seeks directly, a horizontal drag reports the preview
 * time through [onDrag] and seeks with [onSeek] when released.
 */
@Composable
private fun Timeline(
    duration: Double,
    position: Double,
    buffered: Double,
    ready: Double,
    offset: Double,
    hls: Boolean,
    onDrag: (Double) -> Unit,
    onSeek: (Double) -> Unit
) {
    // dragging switches on the thicker stroke and larger thumb. dragValue keeps the last preview
    // time for the seek on release.
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableStateOf(0.0) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp),
    ) {
        // The width is at least 1 px so the division in timeAt never divides by zero.
        val width = constraints.maxWidth.toFloat().coerceAtLeast(1f)

        // Maps a horizontal pixel position to a time within the duration.
        fun timeAt(x: Float): Double = (x / width).coerceIn(0f, 1f) * duration

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(duration) {
                    // Keyed on duration, so both gesture handlers restart with the new length.
                    // With a 400 px bar and 3600 s, a tap at x = 100 seeks to 900 s. Taps beyond
                    // either end clamp to 0 or the duration.
                    detectTapGestures { point ->
                        onSeek(timeAt(point.x))
                    }
                }
                .pointerInput(duration) {
                    // The preview is reported as soon as a drag starts. Each move consumes its
                    // change so outer handlers do not act on it. Release seeks to the last
                    // preview, and cancel only resets the local dragging flag.
                    detectHorizontalDragGestures(
                        onDragStart = { point ->
                            dragging = true
                            dragValue = timeAt(point.x)
                            onDrag(dragValue)
                        },
                        onDragEnd = {
                            dragging = false
                            onSeek(dragValue)
                        },
                        onDragCancel = { dragging = false },
                    ) { change, _ ->
                        change.consume()
                        // The time is recomputed from the pointer's current x, not summed from
                        // drag deltas.
                        dragValue = timeAt(change.position.x)
                        onDrag(dragValue)
                    }
                },
        ) {
            // Drawing order is track, server range, buffered part, progress, then thumb, so each
            // later layer paints over the earlier ones.
            val y = size.height / 2
            val stroke = if (dragging) 6.dp.toPx() else 4.dp.toPx()

            // With a zero or negative duration every mark sits at x = 0. Otherwise times are
            // clamped into the bar: 900 of 3600 s on a 400 px bar gives 100 px.
            fun xAt(time: Double): Float =
                if (duration > 0) ((time / duration).coerceIn(0.0, 1.0) * size.width).toFloat() else 0f

            drawLine(Color.White.copy(alpha = 0.2f), Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
            // The range starts at the offset, not at 0. Being drawn over the track with the same
            // alpha, it shows brighter where the two overlap.
            if (hls) {
                // Range the server has already prepared for streaming.
                drawLine(
                    Color.White.copy(alpha = 0.2f),
                    Offset(xAt(offset), y),
                    Offset(xAt(ready), y),
                    stroke,
                    StrokeCap.Round,
                )
            }
            // The buffered and progress lines both start at 0, and progress is drawn last, so it
            // covers the buffered line up to the position.
            drawLine(Color.White.copy(alpha = 0.35f), Offset(0f, y), Offset(xAt(buffered), y), stroke, StrokeCap.Round)
            drawLine(accent, Offset(0f, y), Offset(xAt(position), y), stroke, StrokeCap.Round)
            drawCircle(
                Color.White,
                radius = if (dragging) 8.dp.toPx() else 6.dp.toPx(),
                center = Offset(xAt(position), y),
            )
        }
    }
}

// Horizontal timeline bar: background track, optional range, buffered part, progress and thumb.
private fun DrawScope.drawTimelineBar(
    rangeActive: Boolean,
    rangeEnd: Double,
    rangeStart: Double,
    position: Double,
    buffered: Double,
    duration: Double,
    expanded: Boolean,
) {
    // The track is 8 dp thick when expanded and 5 dp otherwise, and top centres it vertically.
    val trackHeight = (if (expanded) 8 else 5).dp.toPx()
    val top = size.height / 2f - trackHeight / 2f
    // Values are clamped to the bar. A zero duration puts every x at 0.
    fun timelineX(value: Double): Float =
        if (duration > 0) (value / duration).toFloat().coerceIn(0f, 1f) * size.width else 0f
    drawRoundRect(
        color = Color(0x33FFFFFF),
        topLeft = Offset(0f, top),
        size = Size(size.width, trackHeight),
        cornerRadius = CornerRadius(trackHeight / 2f),
    )
    // The range is drawn only when active and non-empty.
    if (rangeActive && rangeEnd > rangeStart) {
        drawRect(
            color = Color(0x55FFFFFF),
            topLeft = Offset(timelineX(rangeStart), top),
            size = Size(timelineX(rangeEnd) - timelineX(rangeStart), trackHeight),
        )
    }
    // The buffered block starts at the lesser of position and buffered, and is pushed up to
    // rangeStart while a range is active. For example, position 100, buffered 300 and range
    // 200..500 draw it from 200 to 300. When buffered does not exceed that start, nothing is
    // drawn.
    var bufferedFrom = minOf(position, buffered)
    if (rangeActive) {
        bufferedFrom = maxOf(rangeStart, bufferedFrom)
    }
    if (buffered > bufferedFrom) {
        drawRect(
            color = Color(0xAAFFFFFF),
            topLeft = Offset(timelineX(bufferedFrom), top),
            size = Size(timelineX(buffered) - timelineX(bufferedFrom), trackHeight),
        )
    }
    // The progress rectangle is drawn after the buffered block, so it covers it up to the
    // position.
    drawRect(color = accent, topLeft = Offset(0f, top), size = Size(timelineX(position), trackHeight))
    drawCircle(
        color = accent,
        radius = (if (expanded) 10 else 7).dp.toPx(),
        center = Offset(timelineX(position), size.height / 2f),
    )
}

@Composable
private fun TrackDialog(
    sheet: Sheet,
    controller: PlayerController,
    snap: PlayerSnapshot,
    onClose: () -> Unit,
) {
    // Without a plan nothing is rendered, and the sheet value stays set.
    val plan = controller.plan ?: return
    // Selections are compared as strings against the entry keys. Audio uses its stringified index.
    // A subtitle id of null matches the "Aus" entry. Quality is "auto" while automatic selection
    // is on.
    val selectedValue: String? = when (sheet) {
        Sheet.AUDIO -> plan.audioIndex.toString()
        Sheet.SUBTITLE -> controller.activeSubtitle
        Sheet.QUALITY -> if (plan.qualityAuto) "auto" else plan.quality
    }
    val title = when (sheet) {
        Sheet.AUDIO -> "Tonspur"
        Sheet.SUBTITLE -> "Untertitel"
        Sheet.QUALITY -> "Qualität"
    }

    val entries: List<Pair<String?, String>> = when (sheet) {
        // Each label joins language (or "Spur n", counted from 1), title and a codec/channel part
        // with " – ". For example, codec "aac" with 6 channels gives "AAC 5.1". Unknown channel
        // counts add nothing, and a blank detail part is dropped.
        Sheet.AUDIO -> plan.audioTracks.map { t ->
            t.index.toString() to listOfNotNull(
                languageName(t.language) ?: "Spur ${t.index + 1}",
                t.title,
                listOfNotNull(
                    t.codec?.uppercase(),
                    when (t.channels) { 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; 1 -> "Mono"; else -> null },
                ).joinToString(" ").ifBlank { null },
            ).joinToString(" – ")
        }

        // The first entry, with a null key, switches subtitles off. A title containing "forced" in
        // any case is left out, since "erzwungen" already marks forced tracks, and image tracks
        // are labelled burned in.
        Sheet.SUBTITLE -> listOf<Pair<String?, String>>(null to "Aus") + plan.subtitleTracks.map { t ->
            t.id to listOfNotNull(
                languageName(t.language) ?: "Unbekannt",
                "erzwungen".takeIf { t.forced },
                t.title?.takeIf { !it.contains("forced", true) },
                t.format,
                "eingebrannt".takeIf { t.kind == "image" },
            ).joinToString(" · ")
        }

        // The auto entry shows the current quality label in brackets only while automatic
        // selection is active.
        Sheet.QUALITY -> listOf<Pair<String?, String>>(
            "auto" to if (plan.qualityAuto) "Auto (${plan.qualityLabel})" else "Auto",
        ) + plan.qualities.map { it.id to it.label }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Schließen") } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.widthIn(max = 480.dp)) {
                // Each entry is a key/label pair. The key is what gets compared and passed on when
                // selected.
                items(entries) { (value, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The audio key is parsed back to an Int and a non-numeric key
                                // does nothing. Subtitles pass the key through, so null switches
                                // them off. A null quality key is skipped. snap is the snapshot
                                // handed in when the dialog was composed.
                                when (sheet) {
                                    Sheet.AUDIO -> value?.toIntOrNull()?.let { controller.changeAudio(it, snap) }
                                    Sheet.SUBTITLE -> controller.changeSubtitle(value, snap)
                                    Sheet.QUALITY -> value?.let { controller.changeQuality(it, snap) }
                                }
                                // The dialog closes after any row tap, including one on the entry
                                // already selected.
                                onClose()
                            }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the row's clickable handles the tap for both the
                        // radio and the label.
                        RadioButton(selected = value == selectedValue, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Text(label, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    // The snapshot's error text, when present, is repeated beneath each entry in
                    // the list.
                    if (snap.error != null) {
                        Text(
                            snap.error,
                            color = Color.Red,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
            }
        },
    )
}
