package de.beltevia.media.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.PlatformPlayer
import de.beltevia.media.Screen
import de.beltevia.media.accent
import de.beltevia.media.api.PlayResponse
import de.beltevia.media.ui.LayoutInfo
import de.beltevia.media.ui.NOutlinedButton
import de.beltevia.media.ui.formatClock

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
    fitMode: MutableState<FitMode>,
    fitHint: MutableState<String?>,
    muted: MutableState<Boolean>,
    volume: MutableState<Float>,
    fullscreen: MutableState<Boolean>,
) {
    // 0x66 alpha is about 40 % black, enough to keep white controls readable over bright video.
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
            IconButton(onClick = { state.nav.back() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurueck", tint = Color.White)
            }
            val m = controller.meta
            // The episode branch only runs when m is non-null, so its fields are read directly. A
            // null meta gives an empty title. A missing series title leaves the prefix empty but
            // keeps the separators.
            val title = if (m?.mediaType == "episode")
                "${m.seriesTitle ?: ""} · S${m.seasonNumber} E${m.episodeNumber} · ${m.title}"
            else m?.title ?: ""
            // Without fill, the title takes only the width it needs and ellipsizes when space runs
            // out, leaving room for the Stop button.
            Text(
                text = title,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (controller.isRandomRun) {
                // This spacer pushes Stop to the right edge, but only during a random run.
                Spacer(Modifier.weight(1f))
                // Stop only sets randomStopped and refreshes the controls; it does not leave the
                // screen.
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
            RoundButton(56.dp, { seekBack(controller, snapshot, controlsVisible, touchTick) }) {
                Icon(
                    Icons.Filled.Replay10,
                    "10 Sekunden zurück",
                    modifier = Modifier.size(36.dp),
                    tint = Color.White,
                )
            }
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
            // The player reports buffered seconds relative to its own stream, which starts at
            // controller.offset. Adding the offset maps them onto the full title timeline, e.g.
            // offset 600 s plus 45 s buffered gives 645 s.
            val clientEndPos = controller.offset + snapshot.value.bufferedSec
            // For HLS, the server end is whichever is further: the end of the loaded stream
            // (offset + durationSec) or controller.serverReady (0.0 when null). Outside HLS it
            // stays 0.0, which the lead text below uses to hide the server part.
            val serverEndPos = if (isHls) {
                maxOf(
                    controller.offset + snapshot.value.durationSec,
                    controller.serverReady ?: 0.0,
                )
            } else 0.0
            // onDrag only stores the dragged position as a preview; the seek happens in onSeek
            // when the drag is released.
            Timeline(
                totalSec = totalSec,
                positionSec = positionSec,
                clientBufferedSec = clientEndPos,
                serverBufferedSec = serverEndPos,
                clientOffsetSec = controller.offset,
                isHls = isHls,
                onDrag = { seekPosition.value = it; touch(controlsVisible, touchTick) },
                onSeek = { seekTo(controller, player, seekPosition, controlsVisible, touchTick, it) },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatClock(positionSec) + " / " + formatClock(totalSec), color = Color.White,
                    style = MaterialTheme.typography.bodySmall)
                // Puffer-Vorhalt über der aktuellen Position (Client / Server),
                // nicht auf dem Phone.
                if (!info.isPhone) {
                    Spacer(Modifier.size(10.dp))
                    // The server lead is shown only for HLS with a known end. It is measured from
                    // currentSec and clamped at zero, so after seeking beyond the ready range it
                    // reads 0 instead of a negative time, e.g. end 900 s, position 850 s gives 50
                    // s.
                    val serverNote = if (isHls && serverEndPos > 0)
                        " · Server ${formatClock((serverEndPos - currentSec).coerceAtLeast(0.0))}" else ""
                    // The client lead uses the same clamp, so a position past the client buffer
                    // shows 0.
                    Text(
                        "Puffer ${formatClock((clientEndPos - currentSec).coerceAtLeast(0.0))}$serverNote",
                        color = Color(0xFFB3B3B3), style = MaterialTheme.typography.labelSmall,
                    )
                }
                // This spacer pushes all bar buttons to the right, whichever of them are shown.
                Spacer(Modifier.weight(1f))
                // Tonspur / Untertitel / Qualitaet / Bildmodus als Leisten-Buttons
                if ((response?.audioTracks?.size ?: 0) > 1) {
                    IconButton(onClick = { sheet.value = Sheet.AUDIO }) {
                        Icon(Icons.Filled.GraphicEq, "Tonspur", tint = Color.White)
                    }
                }
                if ((response?.subtitleTracks?.size ?: 0) > 0) {
                    IconButton(onClick = { sheet.value = Sheet.SUBTITLE }) {
                        // An accent tint means a subtitle is active.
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
                    // The label depends on the platform, because isDesktop is passed to fitLabel.
                    Icon(fitIcon(fitMode.value), fitLabel(fitMode.value, isDesktop), tint = Color.White)
                }
                // Weiter zur naechsten Folge / zum naechsten Zufallstitel
                if (nextTarget != null) {
                    // The label distinguishes the next episode from the next random title by
                    // whether nextEpisodeId is set.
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
                    IconButton(onClick = { muted.value = !muted.value; touch(controlsVisible, touchTick) }) {
                        // The icon also shows muted at volume 0, but the label depends only on the
                        // mute flag, since the button toggles only that flag.
                        Icon(
                            if (muted.value || volume.value == 0f) Icons.AutoMirrored.Filled.VolumeOff
                            else Icons.AutoMirrored.Filled.VolumeUp,
                            if (muted.value) "Ton an (M)" else "Stumm (M)",
                            tint = Color.White,
                        )
                    }
                    // While muted the slider shows 0 but leaves volume untouched, so unmuting
                    // restores the previous level. Dragging it unmutes and sets the new level (the
                    // default slider range is 0 to 1).
                    Slider(
                        value = if (muted.value) 0f else volume.value,
                        onValueChange = { muted.value = false; volume.value = it; touch(controlsVisible, touchTick) },
                        modifier = Modifier.width(110.dp),
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = accent),
                    )
                }
                // Vollbild
                if (isDesktop) {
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
