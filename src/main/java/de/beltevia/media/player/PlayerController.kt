/*
 * Runs one video playback session against the server: it loads metadata and saved progress, asks
 * for a play plan (direct file or HLS transcode starting at an offset) and hands the stream to the
 * platform player. Player positions count from the plan's offset, so absolute() adds the offset
 * back before seeking, saving progress or sending heartbeats. start() launches three coroutines:
 * the initial load, a five-second heartbeat loop that reports state and carries out admin
 * commands, and a 500 ms watch loop that saves progress, detects intro, recap and credits zones,
 * runs autoplay countdowns and lowers quality when buffering lasts. load() is the common path for
 * audio, quality, subtitle and fallback changes, and it first ends the previous server session.
 * The file also turns subtitle text into cues sorted by start, which subtitleAt searches.
 */
package de.beltevia.media.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.beltevia.media.AppState
import de.beltevia.media.PlatformPlayer
import de.beltevia.media.PlayerSnapshot
import de.beltevia.media.RandomRun
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Heartbeat
import de.beltevia.media.api.HeartbeatResponse
import de.beltevia.media.api.PlayResponse
import de.beltevia.media.api.Progress
import de.beltevia.media.api.ProgressIn
import de.beltevia.media.api.RandomPick
import de.beltevia.media.api.Video
import de.beltevia.media.deviceCaps
import de.beltevia.media.pickRandom
import de.beltevia.media.ui.languageName
import io.ktor.client.request.parameter
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import kotlin.math.ceil
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Haelt den Offset des Transcodes (offset + position = echte Zeit). */
class PlayerController(
    internal val app: AppState,
    val videoId: String,
    val player: PlatformPlayer,
    private val scope: CoroutineScope,
    val random: RandomRun? = null,
    private val chained: Boolean = false,
) {
    internal val api = app.api

    /**
     * The current server play plan, replaced on each successful load; in direct mode changeAudio
     * replaces it with a copy that has the new audio index.
     */
    var plan by mutableStateOf<PlayResponse?>(null); private set
    var meta by mutableStateOf<Video?>(null); private set
    var error by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null)
    var adminMessage by mutableStateOf<String?>(null)
    var stopped by mutableStateOf(false); private set

    /**
     * Real time at which the transcoded stream begins, or 0 without a plan; with offset 600 and a
     * player position of 30, absolute() gives 630.
     */
    val offset: Double get() = plan?.offset ?: 0.0
    /**
     * Prefers the plan's duration, then the metadata's, else 0; callers check for a value above 0
     * before they use it.
     */
    val duration: Double get() = plan?.duration ?: meta?.durationSeconds ?: 0.0

    /**
     * Absolute time up to which the server has transcoded, taken from heartbeat responses; it is
     * the full duration once finished and null again after every load.
     */
    var serverReady by mutableStateOf<Double?>(null); private set

    /** Ziel-Position (absolut) waehrend ein Seek serverseitig nachgeladen wird. */
    var seekTarget by mutableStateOf<Double?>(null); internal set

    // Untertitel
    var activeSubtitle by mutableStateOf<String?>(null); private set
    /**
     * Set when a subtitle track is applied and cleared on each applySubtitle call.
     */
    var subtitleNotice by mutableStateOf<String?>(null); internal set
    /**
     * subtitleAt runs a binary search here, so the list must be sorted by start, as parseVtt
     * returns it.
     */
    var cues: List<Cue> = emptyList(); internal set
    /** Zaehlt jede Aenderung an cues (auch Reset auf leer). */
    var cuesVersion by mutableStateOf(0); internal set
    /**
     * Incremented on each applySubtitle call, so an asynchronous subtitle load can tell whether
     * its track is still the selected one.
     */
    internal var cueToken = 0

    /**
     * Seconds shown before the next video starts, or null to hide it; watchLoop sets it near the
     * end and segmentTick sets it during the credits.
     */
    var countdown by mutableStateOf<Int?>(null)
    /** "Nicht abspielen": den Autoplay-Countdown beenden. */
    var nextDismissed by mutableStateOf(false)
    /**
     * A next episode from the metadata wins; only during a random run does it fall back to the
     * prefetched random pick.
     */
    val nextId: String? get() = meta?.nextEpisodeId ?: (if (isRandomRun()) randomNext?.id else null)

    /** Zufallswiedergabe fuer diesen Film beendet. */
    var randomStopped by mutableStateOf(false)

    /** Laufende Zufallswiedergabe: nur bei Filmen, solange sie nicht beendet wurde. */
    fun isRandomRun(): Boolean =
        random != null && random.continuous && meta?.mediaType == "movie" && !randomStopped
    /**
     * Filled in the background by fetchRandomNext; null until then or when picking fails.
     */
    var randomNext by mutableStateOf<RandomPick?>(null); private set
    /** 2-Stunden-Sperre: Episoden-Kette angehalten, fragt nach Weiterschauen. */
    var stillAsk by mutableStateOf<Int?>(null)

    /**
     * Resets the chain counter so the two-hour check starts over, clears the prompt and resumes
     * playback.
     */
    fun confirmStillWatching() { app.chainSeconds = 0.0; stillAsk = null; player.play() }

    // Intro/Outro
    var inIntro by mutableStateOf(false); private set
    /** Ueberspringbare Zone: Beschriftung und Zielzeit (Rueckblick/Vorschau). */
    var skipZone by mutableStateOf<Pair<String, Double>?>(null); private set
    /** Die Position liegt im Abspann. */
    var inCredits by mutableStateOf(false); private set
    /**
     * Set for three seconds after an automatic intro skip.
     */
    var introSkippedNote by mutableStateOf(false)

    /** Abspann-Countdown abgelaufen: naechste Folge starten. */
    var autoNext by mutableStateOf(false)

    /** Sitzungs-ID fuer Heartbeats. */
    internal val playId = (1..12).joinToString("") { Random.nextInt(256).toString(16).padStart(2, '0') }

    /**
     * Once true it stays true for this controller; load then sends no codec, container or
     * track_select parameters. onPlayerError and stepDownQuality set it.
     */
    private var directDisabled = !app.directPlay // App hat Direktwiedergabe aus => direkt transcoden
    private var subtitleWanted: String? = app.subtitlePref
    /**
     * Bitrate ceiling set by stepDownQuality; in auto quality it is combined with the measured
     * bandwidth, and changeQuality clears it.
     */
    private var autoCap: Long? = null
    private var loadJob: Job? = null
    private var waitJob: Job? = null
    /**
     * Id of the last admin command carried out; it is sent with exactly one later heartbeat.
     */
    private var ack: String? = null
    /**
     * Absolute position of the last periodic progress save, compared with the current position in
     * watchLoop.
     */
    private var lastSaved = 0.0
    /**
     * Auto-skip happens at most once per controller, so a user who seeks back into the intro can
     * watch it.
     */
    private var introAutoDone = false
    /**
     * Start of the current buffering stretch, used to measure the eight-second threshold for
     * lowering quality.
     */
    private var bufferingSince: TimeSource.Monotonic.ValueTimeMark? = null

    fun absolute(s: PlayerSnapshot) = offset + s.positionSec

    /**
     * The load coroutine fetches metadata first because the chain check and isRandomRun depend on
     * it; the heartbeat and watch loops start right away and idle until a plan exists.
     */
    fun start() {
        scope.launch {
            try {
                // If this fails meta stays null, which disables the episode chain, random run,
                // intro and credits logic.
                meta = api.get<Video?>("/api/videos/$videoId")
            } catch (e: Exception) {
            }
            // Nur eine fortgesetzte Kette zaehlt weiter
            if (!chained) app.chainSeconds = 0.0
            // With a 7200-second threshold, a chained episode that starts after two hours of
            // counted chain time gets the prompt with a 60-second value before it plays.
            if (chained && meta?.mediaType == "episode" && app.chainSeconds >= STILL_WATCHING_AFTER_SECONDS) {
                stillAsk = STILL_WATCHING_TIMEOUT_SECONDS // Kette laeuft schon zwei Stunden: gleich nachfragen
            }
            // Has to come after the metadata fetch, since isRandomRun requires the media type
            // "movie".
            if (isRandomRun()) fetchRandomNext()
            val prog = try {
                api.get<Progress?>("/api/progress/$videoId")
            } catch (e: Exception) {
                null
            }
            // Resumes from the saved position or from 0; a null audio index leaves the track
            // choice to the server.
            load(prog?.positionSeconds ?: 0.0, null)
        }
        scope.launch { heartbeatLoop() }
        scope.launch { watchLoop() }
    }

    private fun fetchRandomNext() {
        val rl = random ?: return
        scope.launch {
            // Excludes the current video and at most the 20 most recent history entries.
            val exclude = listOf(videoId) + app.randomHistory.take(20)
            randomNext = runCatching { app.pickRandom(rl, exclude) }.getOrNull()
                // Nicht das laufende Video als Naechstes anbieten
                ?.takeIf { it.id != videoId }
        }
    }

    /** Messen: 2 MB vom Server holen, Zeit stoppen. */
    private suspend fun measureBandwidth(): Long? = try {
        // Measures wall time with a monotonic clock, so changes to the system clock do not skew
        // the result.
        val start = TimeSource.Monotonic.markNow()
        val data = api.send(HttpMethod.Get, "/api/bandwidth-test") { parameter("size", 2_000_000) }.readRawBytes()
        // The coercion keeps the division nonzero; 2,000,000 bytes in 800 ms gives 16,000,000 bits
        // / 0.8 s = 20,000,000 bit/s.
        val seconds = start.elapsedNow().inWholeMilliseconds.coerceAtLeast(1) / 1000.0
        (data.size * 8 / seconds).toLong()
    } catch (e: Exception) {
        // On any failure the result is null, and load then sends no bandwidth-based limit.
        null
    }

    /**
     * Cancels any pending load and seek wait, ends the old server session, requests a new plan
     * starting at start (absolute seconds) and hands its stream to the player.
     */
    fun load(start: Double, audio: Int?) {
        loadJob?.cancel()
        waitJob?.cancel()
        seekTarget = null
        val previous = plan?.sessionId
        loadJob = scope.launch {
            error = null
            // The previous session is deleted before the new plan is requested; a failure here is
            // ignored.
            previous?.let { runCatching { api.delete("/api/videos/sessions/$it") } }
            val q = buildList<Pair<String, Any?>> {
                // Truncated to whole seconds, so 95.8 becomes 95.
                add("start" to start.toLong().coerceAtLeast(0))
                add("quality" to app.qualityPref)
                add("subtitle" to subtitleWanted)
                add("audio" to audio)
                if (app.qualityPref == "auto") {
                    // Example: 20,000,000 bit/s measured gives 14,000,000; with autoCap 9,000,000
                    // the smaller 9,000,000 is sent, never less than 100,000. If neither value
                    // exists, no max_bitrate is sent.
                    val bw = measureBandwidth()?.let { (it * 0.7).toLong() } // 30% Sicherheitsabstand
                    val budget = listOfNotNull(bw, autoCap).minOrNull()
                    budget?.let { add("max_bitrate" to it.coerceAtLeast(100_000)) }
                }
                // The device's codecs, containers and 10-bit support are sent only while direct
                // play is allowed.
                if (!directDisabled) {
                    val caps = deviceCaps()
                    add("video_codecs" to caps.videoCodecs.joinToString(","))
                    add("audio_codecs" to caps.audioCodecs.joinToString(","))
                    add("containers" to caps.containers.joinToString(","))
                    add("ten_bit" to caps.tenBit)
                    add("track_select" to true)
                }
            }
            // On ApiException the message becomes the visible error and nothing new is loaded.
            plan = try {
                api.get<PlayResponse>("/api/videos/$videoId/play", *q.toTypedArray())
            } catch (e: ApiException) {
                error = e.message
                return@launch
            }
            serverReady = null
            // The subtitle the server chose becomes the wanted one for later reloads.
            plan?.subtitle?.let { subtitleWanted = it }
            applySubtitle(plan!!.subtitle)

            val p = plan!!
            // An HLS stream already begins at the plan's offset, so the player starts at 0; in
            // direct mode the player seeks to start itself and selects the audio track.
            player.load(
                url = api.url(p.streamUrl)!!,
                hls = p.mode == "hls",
                startSeconds = if (p.mode == "direct") start else 0.0,
                audioIndex = if (p.mode == "direct") p.audioIndex else null,
            )
            // Solange die Weiterschauen-Abfrage offen ist, nicht selbst starten
            if (stillAsk == null) player.play()
            // Sends a heartbeat at once so the server sees the new session without waiting up to
            // five seconds.
            heartbeatNow()
        }
    }

    /**
     * The first error in direct mode switches this controller to transcoding and reloads at the
     * same absolute position; later errors, or errors in HLS mode, are shown.
     */
    fun onPlayerError(s: PlayerSnapshot) {
        val p = plan ?: return
        if (p.mode == "direct" && !directDisabled) {
            // Direktwiedergabe fuer diesen Player abschalten und umwandeln lassen
            directDisabled = true
            notice = "Direkte Wiedergabe nicht möglich – wird umgewandelt"
            load(absolute(s), p.audioIndex)
        } else {
            error = s.error ?: "Wiedergabefehler"
        }
    }

    fun seekTo(targetIn: Double, s: PlayerSnapshot) {
        val p = plan ?: return
        // Clamped to at least one second before the end: duration 3600 gives at most 3599, and an
        // unknown duration gives 0.
        val target = targetIn.coerceIn(0.0, (duration - 1).coerceAtLeast(0.0))
        if (p.mode == "direct") {
            player.seekTo(target)
            return
        }
        waitJob?.cancel() // neuer Seek schuettelt ein noch laufendes Warten ab
        // HLS-Seek: liegt das Ziel bereits im transkodierten Puffer, direkt springen,
        // sonst auf das Ziel warten
        val rel = target - p.offset
        // Length of the transcoded stream the player currently holds, relative to the offset.
        val available = s.durationSec
        // Example: offset 600, target 900 gives rel 300; with 500 s available, 300 is within the
        // 498 s margin, so the player jumps directly.
        if (rel >= 0.0 && rel <= available - 2) {
            seekTarget = null
            // The short delay lets the heartbeat report the position after the jump.
            player.seekTo(rel); scope.launch { delay(300); heartbeatNow() }
        } else {
            // Stays set while the jump waits; the UI can show it, and skip() chains further steps
            // from it.
            seekTarget = target
            waitJob = scope.launch {
                // Ziel vor dem Offset: ab dem Ziel neu laden
                if (rel < 0.0) {
                    // The stream cannot reach back before its offset, so a new plan starts at the
                    // target; load also clears seekTarget.
                    load(target, p.audioIndex)
                    return@launch
                }
                // Sonst warten, bis der Transcode das Ziel erreicht hat
                var buffered = available
                // Polls every 500 ms with no time limit. It ends when the target is buffered (near
                // the end: the stream up to its last second, where the target is capped) or when the
                // job is cancelled by another seek or load.
                while (buffered - 2 < rel && p.offset + buffered < duration - 1) {
                    // Example: rel 300, offset 600, duration 3600; the wait ends once buffered is
                    // at least 302, or once 600 + buffered reaches 3599.
                    delay(500)
                    buffered = player.state.value.durationSec
                }
                seekTarget = null
                // The target is now buffered or lies near the end of the stream, so the player
                // jumps to the relative position.
                player.seekTo(rel)
                heartbeatNow()
            }
        }
    }

    /** Relativ springen, ausgehend von einem laufenden Seek-Ziel. */
    fun skip(delta: Double, s: PlayerSnapshot) = seekTo((seekTarget ?: absolute(s)) + delta, s)

    /**
     * Direct files switch tracks in the player and only record the index in the plan; a transcode
     * needs a new plan with that audio track.
     */
    fun changeAudio(index: Int, s: PlayerSnapshot) {
        val p = plan ?: return
        if (p.mode == "direct") {
            player.selectAudioTrack(index)
            plan = p.copy(audioIndex = index)
        } else {
            load(absolute(s), index)
        }
    }

    /**
     * The new preference is stored app-wide and the automatic cap is dropped, so a reload gets the
     * chosen quality.
     */
    fun changeQuality(id: String, s: PlayerSnapshot) {
        app.qualityPref = id
        autoCap = null
        load(absolute(s), plan?.audioIndex)
    }

    /** Untertitel-Spur wechseln: Textspuren direkt, gebrannte oder Bild-Spuren per Neuladen. */
    fun changeSubtitle(id: String?, s: PlayerSnapshot) {
        // A null or unknown id matches no track and counts as turning subtitles off.
        val p = plan ?: return
        val chosen = p.subtitleTracks.firstOrNull { it.id == id }
        // Sprache merken; erzwungene oder sprachlose Spuren als "auto"
        app.subtitlePref = when {
            chosen == null -> "off"
            chosen.forced || chosen.language == null -> "auto"
            else -> "lang:${chosen.language}"
        }
        subtitleWanted = chosen?.id ?: "off"
        // Burned-in subtitles and image tracks are rendered by the server, so they need a reload;
        // text tracks are switched on the client.
        if (p.subtitleBurned || chosen?.kind == "image") {
            load(absolute(s), p.audioIndex)
        } else {
            applySubtitle(chosen?.id)
        }
    }

    /**
     * Clears the cues and bumps the version even when subtitles are turned off, so displays drop
     * old text at once.
     */
    private fun applySubtitle(id: String?) {
        val token = ++cueToken
        activeSubtitle = id
        cues = emptyList()
        cuesVersion++
        subtitleNotice = null
        val p = plan ?: return
        val track = p.subtitleTracks?.firstOrNull { it.id == id }
        // Only text tracks are loaded on the client; for other kinds the cues stay empty.
        if (track == null || track.kind != "text") return
        // Inzwischen eine andere Spur gewaehlt: loadSubtitle verwirft das Ergebnis (Token-Vergleich)
        scope.launch { loadSubtitle(token, track, this) }
    }

    /** Untertitel-Text fuer die aktuelle Position. */
    fun subtitleAt(t: Double): String? {
        // Returns the text of every cue that covers t, joined by newlines, or null when none does.
        if (cues.isEmpty()) return null
        // Binaere Suche: rechts von der letzten Cue mit start <= t
        var lo = 0; var hi = cues.size
        // After the loop, lo is the index of the first cue starting after t; starts 1, 5, 9 and t
        // = 6 give lo = 2.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (cues[mid].start <= t) lo = mid + 1 else hi = mid }
        // Bis zu acht vorherige Cues pruefen, die noch laufen
        val hits = ArrayList<String>()
        var i = lo - 1
        // Cues are checked backwards from lo - 1, at most eight of them, and put at the front so
        // the output stays in start order; overlaps further back are not found.
        while (i >= 0 && i >= lo - 8) { if (cues[i].end > t) hits.add(0, cues[i].text); i-- }
        return hits.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    /**
     * Stops after an admin stop or once the scope is cancelled; there is no heartbeat before a
     * plan exists.
     */
    private suspend fun heartbeatLoop() {
        while (scope.isActive && !stopped) {
            heartbeatNow()
            delay(5000)
        }
    }

    /**
     * Sends the playback state and handles the server's answer: readiness of the transcode and an
     * optional admin command.
     */
    suspend fun heartbeatNow() {
        val p = plan ?: return
        val s = player.state.value
        // An admin stop reports "ended" whatever the player is doing; buffering wins over playing.
        val playState = when {
            stopped -> "ended"
            !s.isPlaying && !s.isBuffering -> "paused"
            s.isBuffering -> "buffering"
            else -> "playing"
        }
        // Beschreibung der aktiven Untertitelspur fuer den Heartbeat
        val selectedSub = p.subtitleTracks.firstOrNull { it.id == activeSubtitle }
            ?.let { t -> listOfNotNull(languageName(t.language) ?: "Unbekannt", if (t.forced) "erzwungen" else null, t.format).joinToString(" · ") }
        // Quittung einmal mitsenden; scheitert der Heartbeat, beim naechsten erneut
        val echo = ack
        // Cleared before sending; the catch below puts it back, so the acknowledgement is retried
        // until a heartbeat succeeds.
        ack = null
        val resp = try {
            api.post<Heartbeat, HeartbeatResponse>("/api/playback/heartbeat", Heartbeat(
                playId = playId,
                videoId = videoId,
                position = absolute(s).coerceAtLeast(0.0),
                duration = p.duration,
                state = playState,
                mode = p.mode,
                sessionId = p.sessionId,
                quality = p.quality,
                qualityLabel = p.qualityLabel,
                qualityAuto = p.qualityAuto,
                bitrate = p.bitrate,
                audioIndex = p.audioIndex,
                buffered = (s.bufferedSec - s.positionSec).coerceAtLeast(0.0),
                width = s.videoWidth.takeIf { it > 0 },
                height = s.videoHeight.takeIf { it > 0 },
                reason = p.reason,
                subtitle = selectedSub,
                ack = echo,
            ))
        } catch (e: Exception) {
            println("Beltevia Heartbeat fehlgeschlagen: ${e.message}")
            echo?.let { ack = it }
            return
        }
        resp.transcode?.let {
            // A response that arrives after a new load belongs to the old session and must not
            // overwrite serverReady.
            if (plan?.sessionId == p.sessionId)
                serverReady = if (it.finished) p.duration else it.readyUntil
        }
        val command = resp.command
        // A command whose id equals the acknowledgement just sent was already carried out and is
        // ignored.
        if (command != null && command.id != echo) {
            when (command.action) {
                "pause" -> {
                    player.pause()
                    adminMessage = command.message?.let { "Nachricht vom Admin: $it" }
                        ?: "Die Wiedergabe wurde vom Admin pausiert."
                }
                "resume" -> {
                    player.play()
                    adminMessage = command.message?.let { "Nachricht vom Admin: $it" }
                }
                "stop" -> {
                    stopped = true
                    player.pause()
                    adminMessage = "Die Wiedergabe wurde vom Admin beendet." +
                        command.message?.let { " $it" }.orEmpty()
                }
                "message" -> adminMessage = "Nachricht vom Admin: ${command.message ?: ""}"
            }
            // The nested heartbeat sends this acknowledgement right away; if the server repeats
            // the command, the id check above skips it.
            ack = command.id
            heartbeatNow()
        }
    }

    /**
     * Runs every 500 ms for the lifetime of the scope and skips ticks until a plan exists.
     */
    private suspend fun watchLoop() {
        while (scope.isActive) {
            delay(500)
            val p = plan ?: continue
            val s = player.state.value
            val abs = absolute(s)

            // Saves after every 10 seconds of absolute movement in either direction, which
            // includes jumps from seeking.
            if (s.isPlaying && kotlin.math.abs(abs - lastSaved) >= 10) {
                lastSaved = abs
                saveProgress(abs, false)
            }

            val nextId = nextId
            val total = duration
            // Laufzeit der Episodenkette mitzaehlen, solange keine Abfrage offen ist
            if (meta?.mediaType == "episode" && s.isPlaying && stillAsk == null)
                // Adds 0.5 per tick to match the 500 ms delay, so chainSeconds counts seconds
                // actually played.
                app.chainSeconds += 0.5
            // Keeps the player paused while the still-watching prompt is open.
            if (stillAsk != null && s.isPlaying) player.pause()

            segmentTick(s, abs)

            // Autoplay kurz vor dem Ende
            if (!creditsCountdownActive() && nextId != null && total > 0 && !nextDismissed) {
                val remaining = total - abs
                // With total 1500 and abs 1492.3, remaining is 7.7 and shows 8; a remaining 0.0
                // still shows 1, and outside the last ten seconds the countdown disappears.
                countdown = if (remaining in 0.0..NEXT_COUNTDOWN_SECONDS) ceil(remaining).toInt().coerceAtLeast(1) else null
            }

            // Puffert es anhaltend, zu langsam für diese Qualität: automatisch einen Schritt tiefer
            if (s.isBuffering && seekTarget == null && p.qualityAuto &&
                (p.mode == "direct" || (s.durationSec - s.positionSec) > 3.0)
            ) {
                // The timer starts at the first buffering tick, and any tick without buffering
                // resets it.
                val since = bufferingSince ?: TimeSource.Monotonic.markNow().also { bufferingSince = it }
                // After more than eight seconds of continuous buffering the quality is lowered
                // once and the timer starts over.
                if (since.elapsedNow().inWholeMilliseconds > 8000) {
                    bufferingSince = null
                    stepDownQuality(s)
                }
            } else {
                bufferingSince = null
            }
        }
    }

    /** Intro, Rückblick, Vorschau und Abspann erkennen. */
    private fun segmentTick(s: PlayerSnapshot, abs: Double) {
        // Updates the intro, skip-zone and credits flags from the metadata's marks; without
        // metadata nothing changes.
        val m = meta ?: return
        // Intro: einblenden, Auto-Überspringen optional
        val introStart = m.introStart; val introEnd = m.introEnd
        // Intro marks 30 and 90 make abs from 30 up to, but not including, 89 count as intro; a
        // pending seek suppresses it.
        val wantIntro = introStart != null && introEnd != null && seekTarget == null &&
            abs >= introStart && abs < introEnd - 1
        if (wantIntro && app.me?.skipIntroAuto == true && !introAutoDone) {
            introAutoDone = true
            inIntro = false
            introSkippedNote = true
            scope.launch { delay(3000); introSkippedNote = false }
            // seekTo clamps the jump and may have to wait for the transcode to reach the intro
            // end.
            seekTo(introEnd!!, s)
        } else {
            inIntro = wantIntro
        }
        // Vorschau/Rückblick: vorgemerkte Zonen zum Weiterspringen anbieten
        val recapStart = m.recapStart; val recapEnd = m.recapEnd
        val previewStart = m.previewStart; val previewEnd = m.previewEnd
        skipZone = when {
            // While a seek is pending the previous zone is kept, so the button does not flicker.
            seekTarget != null -> skipZone
            recapStart != null && recapEnd != null && abs >= recapStart && abs < recapEnd - 1 ->
                "Rückblick überspringen" to recapEnd
            previewStart != null && previewEnd != null && abs >= previewStart && abs < previewEnd - 1 ->
                "Vorschau überspringen" to previewEnd
            else -> null
        }
        // Abspann: zehn Sekunden Countdown, dann automatisch weiter
        val creditsStart = m.creditsStart
        // Credits count only when they start more than two seconds before the end.
        inCredits = creditsStart != null && duration > 0 &&
            creditsStart < duration - 2 && abs >= creditsStart
        if (creditsCountdownActive() && s.isPlaying) {
            if (abs >= creditsStart!!) {
                // Credits at 1400 and abs 1403.5 give 6.5 seconds, shown as 7; at abs 1410 the
                // countdown ends and autoNext asks for the next episode.
                val sec = creditsStart + NEXT_COUNTDOWN_SECONDS - abs
                if (sec > 0.0) {
                    countdown = ceil(sec).toInt().coerceAtLeast(1)
                } else {
                    countdown = null
                    autoNext = true
                }
            } else countdown = null
        }
    }

    /** Abspann-Countdown aktiv: Abspann bekannt, Folgeepisode vorhanden, nicht abgelehnt. */
    private fun creditsCountdownActive(): Boolean {
        val m = meta ?: return false
        val start = m.creditsStart ?: return false
        // Needs a next episode from metadata, since random picks do not count here, plus credits
        // starting more than two seconds before a known end and no dismissal.
        return m.nextEpisodeId != null && duration > 0 && start < duration - 2 && !nextDismissed
    }

    fun skipZoneNow(s: PlayerSnapshot) {
        val zone = skipZone ?: return
        skipZone = null
        // The zone is cleared first so the button disappears at once, even if the seek has to
        // wait.
        seekTo(zone.second, s)
    }

    fun skipIntro(s: PlayerSnapshot) {
        val end = meta?.introEnd ?: return
        inIntro = false
        seekTo(end, s)
    }

    /**
     * Marks the video as completed at its full duration; refreshTick signals that progress data
     * has changed.
     */
    fun finishEpisode() {
        saveProgress(duration, true)
        app.refreshTick++
    }

    /** Eine Qualitaetsstufe tiefer: Bitrate auf 60 % deckeln und neu laden. */
    private fun stepDownQuality(s: PlayerSnapshot) {
        val p = plan ?: return
        val qualities = p.qualities
        // Returns when the current quality is the last entry in the plan's list.
        if (qualities.isNotEmpty() && p.quality == qualities.last().id) return
        // The cap is 60 % of the current bitrate, so 8,000,000 gives 4,800,000; without a known
        // bitrate it is 60 % of 15,000,000, which is 9,000,000.
        autoCap = ((p.bitrate ?: 15_000_000) * 0.6).toLong()
        // In direct mode the file's bitrate cannot be lowered, so further loads transcode with the
        // cap.
        directDisabled = directDisabled || p.mode == "direct" // bei Direktwiedergabe: erneut mit Obergrenze transkodieren
        notice = "Verbindung zu langsam – Qualität wird verringert"
        load(absolute(s), p.audioIndex)
    }

    /**
     * Runs in the controller's scope; a failure is only logged.
     */
    fun saveProgress(position: Double, completed: Boolean) {
        scope.launch {
            runCatching { api.put<ProgressIn, Progress>("/api/progress", ProgressIn(videoId, position, completed)) }
                .onFailure { println("Beltevia Fortschritt fehlgeschlagen: ${it.message}") }
        }
    }

    /** Endevent des Players. Rueckgabe true = Nachfolger automatisch laden. */
    fun onEnded(s: PlayerSnapshot): Boolean {
        // Returns whether the caller should start the successor; it is false while no plan exists
        // or after a reload.
        val p = plan ?: return false
        val abs = absolute(s)
        // HLS endete vor dem echten Ende: ab hier neu laden
        if (p.mode == "hls" && duration > 0 && abs < duration - 30) {
            load(abs, p.audioIndex)
            return false
        }
        // Saves the full duration as completed, or the reached position when the duration is
        // unknown.
        saveProgress(duration.takeIf { it > 0 } ?: abs, true)
        app.refreshTick++
        return nextId != null && !nextDismissed
    }

    /**
     * Reads the position and plan now, before the controller goes away, and hands them to a
     * coroutine in the given app scope.
     */
    fun close(s: PlayerSnapshot, appScope: CoroutineScope) {
        // Im App-Scope, damit Speichern und Sitzungsende das Schliessen ueberdauern
        val abs = absolute(s)
        val p = plan
        appScope.launch {
            // Fortschritt, Sitzungsende und Playback-Ende (closeSession)
            closeSession(abs, p)
        }
    }
}

/**
 * Length of the autoplay countdown before the end and after the credits start.
 */
const val NEXT_COUNTDOWN_SECONDS = 10.0
/**
 * Two hours of counted episode-chain time before the prompt.
 */
const val STILL_WATCHING_AFTER_SECONDS = 7200.0
/**
 * Value put into stillAsk when the prompt opens.
 */
const val STILL_WATCHING_TIMEOUT_SECONDS = 60

// Parses "hh:mm:ss.fff" style timestamps (comma or dot as decimal separator) into seconds.
private fun parseTime(t: String): Double {
    // "01:02:03,500" becomes ((0·60 + 1)·60 + 2)·60 + 3.5 = 3723.5; parts that don't parse count
    // as 0.
    var value = 0.0
    t.trim().replace(',', '.').split(':').forEach { value = value * 60 + (it.toDoubleOrNull() ?: 0.0) }
    return value
}

/**
 * Splits the text into blocks at blank lines; blocks without a "-->" line, such as headers or
 * notes, and cues with no text are dropped, and the result is sorted by start time.
 */
fun parseVtt(text: String): List<Cue> {
    return text.replace("\r", "")
        .split(Regex("\n{2,}"))
        .mapNotNull { block ->
            val lines = block.split("\n")
            val arrow = lines.indexOfFirst { it.contains("-->") }
            if (arrow < 0) return@mapNotNull null
            // The timing line contains "-->", so the split has at least two parts; only the first
            // two are used.
            val (start, end) = lines[arrow].split("-->")
            // Strip markup tags and "{\...}" style override blocks, then decode common entities.
            val body = lines.drop(arrow + 1).joinToString("\n")
                .replace(Regex("<[^>]*>"), "")
                .replace(Regex("\\{\\\\[^}]*\\}"), "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")
                .trim()
            // The end timestamp may be followed by cue settings, so only its first token is used.
            if (body.isEmpty()) null else Cue(parseTime(start), parseTime(end.trim().split(Regex("\\s+"))[0]), body)
        }
        .sortedBy { it.start }
}
