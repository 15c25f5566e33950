package de.beltevia.media.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.beltevia.media.Accent
import de.beltevia.media.DeviceKind
import de.beltevia.media.PlatformBackHandler
import de.beltevia.media.PlayerCursorEffect
import de.beltevia.media.PlayerWindowEffect
import de.beltevia.media.Screen
import de.beltevia.media.VideoSurface
import de.beltevia.media.hiddenPointerIcon
import de.beltevia.media.rememberPlatformPlayer
import de.beltevia.media.ui.LocalApp
import de.beltevia.media.ui.LocalLayout
import de.beltevia.media.ui.NOutlinedButton
import kotlinx.coroutines.delay

/**
 * The keys are the fit mode strings stored under "player_fit"; "original" is the default.
 */
private val FIT_LABEL = mapOf(
    "original" to "Original",
    "zoom" to "Füllen",
    "stretch" to "Strecken",
)

@Composable
fun PlayerScreen(screen: Screen.Player) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val player = rememberPlatformPlayer()
    val scope = rememberCoroutineScope()

    // Ein neues Video bedeutet einen neuen Controller.
    val controller = remember(screen.videoId) {
        // The controller is rebuilt only when the video id changes; the player and scope are kept,
        // so one player instance serves every controller on this screen.
        PlayerController(app, screen.videoId, player, scope, screen.random, screen.chained)
    }

    val snapshotState = player.state.collectAsState()
    val state by snapshotState
    val controlsState = remember { mutableStateOf(true) }
    var controlsVisible by controlsState
    val inactivityState = remember { mutableStateOf(0) }
    var inactivity by inactivityState
    val sheetState = remember { mutableStateOf<Sheet?>(null) }
    var sheet by sheetState
    val dragState = remember { mutableStateOf<Double?>(null) }
    val dragFraction by dragState

    // Overlay fading and the window effect toggle apply only on desktop. Elsewhere the window
    // effect stays on.
    val playerFadeout = layout.kind == DeviceKind.DESKTOP
    val overlayState = remember { mutableStateOf(true) }
    val overlayVisible by overlayState
    // A missing or unparsable stored volume falls back to 1, which is full volume.
    val volumeState = remember { mutableStateOf(app.store.get("player_volume")?.toFloatOrNull() ?: 1f) }
    val volume by volumeState
    val mutedState = remember { mutableStateOf(app.store.get("player_muted") == "1") }
    val muted by mutedState
    val fitState = remember { mutableStateOf(app.store.get("player_fit") ?: "original") }
    val fit by fitState
    val zoneNoticeState = remember { mutableStateOf<String?>(null) }
    var zoneNotice by zoneNoticeState

    // Bildanpassung anwenden und merken.
    androidx.compose.runtime.LaunchedEffect(fit, controller.plan) {
        player.setFitMode(fit)
        app.store.set("player_fit", fit)
    }

    // A new notice text changes the key and restarts the 1.5 s timer.
    androidx.compose.runtime.LaunchedEffect(zoneNotice) {
        if (zoneNotice != null) {
            delay(1500)
            zoneNotice = null
        }
    }

    // Fenster-Effekt des Players; am Desktop nur, solange overlayVisible gesetzt ist.
    PlayerWindowEffect(!playerFadeout || overlayVisible)

    PlayerCursorEffect(!controlsVisible)

    // Lautstärke auf den Player anwenden und merken.
    androidx.compose.runtime.LaunchedEffect(volume, muted, controller.plan) {
        player.setVolume(volume, muted)
        app.store.set("player_volume", volume.toString())
        app.store.set("player_muted", if (muted) "1" else "0")
    }

    // Read once per composition; the end-of-stream effect uses this value.
    val nextId = controller.nextId

    androidx.compose.runtime.LaunchedEffect(screen.videoId) { controller.start() }
    DisposableEffect(screen.videoId) {
        // Keyed like the controller, so the old controller is disposed when the video changes as
        // well as when the screen leaves.
        onDispose { playerScreenOnDispose(controller, player) }
    }

    // Auto-Hide der Controls nach Inaktivität.
    androidx.compose.runtime.LaunchedEffect(controlsVisible, inactivity, state.isPlaying, sheet) {
        if (controlsVisible && state.isPlaying && sheet == null) {
            delay(3500)
            controlsVisible = false
        }
    }

    // Player-Fehler an den Controller melden.
    androidx.compose.runtime.LaunchedEffect(state.error) {
        // Keyed on the error value, so an identical error reported again does not notify the
        // controller twice.
        if (state.error != null) controller.onPlayerError(state)
    }

    // Ende des Streams: weiter zum nächsten Titel oder zurück.
    androidx.compose.runtime.LaunchedEffect(state.ended) {
        if (state.ended) {
            // Moves to the next title only if the controller accepts the end and a next id exists.
            // Otherwise any end of stream leaves the screen.
            if (controller.onEnded(state) && nextId != null) {
                goNext(controller, app, screen)
            } else {
                app.nav.back()
            }
        }
    }

    // Automatisch zum nächsten Titel wechseln.
    androidx.compose.runtime.LaunchedEffect(controller.autoNext) {
        if (controller.autoNext) goNext(controller, app, screen)
    }

    // Weiterschauen-Prüfung zählt sekündlich herunter und beendet bei 0.
    androidx.compose.runtime.LaunchedEffect(controller.stillAsk) {
        val remaining = controller.stillAsk ?: return@LaunchedEffect
        if (remaining <= 0) {
            controller.stillAsk = null
            app.nav.back()
            return@LaunchedEffect
        }
        delay(1000)
        if (controller.stillAsk != null) controller.stillAsk = remaining - 1
    }

    // Hinweismeldungen verblassen von selbst.
    androidx.compose.runtime.LaunchedEffect(controller.notice) {
        if (controller.notice != null) {
            delay(5000)
            controller.notice = null
        }
    }

    PlatformBackHandler { onPlayerBack(playerFadeout, app, overlayState) }

    // While a seek is pending, its target is shown instead of the player's reported position.
    // While dragging, the drag value overrides both for display and subtitles.
    val position = controller.seekTarget ?: controller.absolute(state)
    val shownPosition = dragFraction ?: position
    val duration = controller.duration
    val plan = controller.plan

    // Player-Fokus für Tastatursteuerung
    val focusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
    // requestFocus throws if the requester is not attached yet. Failure is ignored and key
    // handling then simply lacks focus.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }

    // Cursor ausblenden, solange die Controls verborgen sind.
    val hiddenCursor = if (!controlsVisible) hiddenPointerIcon else null
    // The override flag applies the hidden cursor over child elements too, so buttons in the
    // overlay cannot show their own pointer.
    val playerCursorModifier = if (hiddenCursor != null) {
        Modifier.pointerHoverIcon(hiddenCursor, true)
    } else Modifier

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .then(playerCursorModifier)
            .onPreviewKeyEvent { event ->
                playerScreenKeyHandler(
                    event, playerFadeout, controller, player, mutedState, volumeState, fitState,
                    zoneNoticeState, overlayState, controlsState, inactivityState,
                )
            },
    ) {
        VideoSurface(player, Modifier.fillMaxSize())

        // Zeigerbewegungen wecken die Controls wieder.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // This loop only observes events and never consumes them, so the tap detector
                    // in the next pointerInput still gets them. Any move or hover shows the
                    // controls and restarts the hide timer.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent()
                            controlsVisible = true
                            inactivity++
                        }
                    }
                }
                .pointerInput(Unit) {
                    detectPlayerTaps(playerFadeout, controller, player, overlayState, controlsState, inactivityState)
                },
        )

        // Liest die Cue-Version, damit neu geladene Untertitel neu gezeichnet werden.
        controller.cuesVersion
        // Untertitel über dem Video.
        val subtitle = controller.subtitleAt(shownPosition)
        // Subtitles are lifted to 150 dp while the controls show, so they sit above the control
        // bar.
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

        // The spinner is suppressed once an error is shown or playback is stopped, even if the
        // player still reports buffering.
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
            PlayerControls(
                app, controller, controlsState, inactivityState, snapshotState, player, plan, duration,
                shownPosition, dragState, layout, position, nextId, screen, playerFadeout, sheetState,
                fitState, zoneNoticeState, mutedState, volumeState, overlayState,
            )
        }

        // Hinweis-Toast oben.
        val toast = controller.notice ?: controller.subtitleNotice?.takeIf { controlsVisible }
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
        zoneNotice?.let {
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
                // The skip zone, intro and credits buttons, the intro note and the countdown share
                // the same bottom-end spot. The zone button therefore yields to the countdown and
                // to the intro button.
                Button(
                    onClick = { skipCurrentZone(controller, player) },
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
            // The credits button appears only when there is no next episode. It finishes the
            // episode and leaves instead of seeking.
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
        if (countdown != null) {
            Column(
                Modifier.align(Alignment.BottomEnd).safeDrawingPadding()
                    .padding(16.dp).padding(bottom = 90.dp)
                    .background(Color(0xEE141414), RoundedCornerShape(8.dp))
                    .padding(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                val hasNext = controller.meta?.nextEpisodeId != null
                Text(
                    (if (hasNext) "Nächste Folge in " else "🎲 Nächster Zufallsfilm in ") + "$countdown s",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
                // The random title is shown only for the random-film case. An episode follow-up
                // shows no title.
                if (!hasNext) controller.randomNext?.let { Text(it.title, color = Color(0xFFB3B3B3)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { goNext(controller, app, screen) }) {
                        Text("Jetzt starten")
                    }
                    // Setting nextDismissed as well as clearing the countdown keeps it from being
                    // offered again.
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
                Text(err, color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Retries from the position shown at the time of the error, using the current
                    // plan.
                    Button(onClick = { retryPlayback(controller, position, plan) }) { Text("Erneut versuchen") }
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
                        // Once playback is stopped, the message cannot be dismissed and its only
                        // button leads back.
                        Text(if (controller.stopped) "Zurück" else "OK")
                    }
                },
                text = { Text(message) },
            )
        }

        // Closing the dialog clears the sheet, which lets the auto-hide timer run again.
        sheet?.let { open ->
            TrackDialog(open, controller, state) { sheet = null }
        }
    }
}
