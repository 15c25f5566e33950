package de.beltevia.media

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import de.beltevia.media.player.Cue
import de.beltevia.media.player.PlayerController
import de.beltevia.media.player.parseVtt
import de.beltevia.media.stub.PlaybackSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The player (§9): real playback through ExoPlayer of the stand-in's H.264 clips, decoded by Robolectric's codec shadow. */
class PlayerTest : AppTest() {
    private val st get() = server.store
    private val scopes = mutableListOf<CoroutineScope>()

    /** The device's decoders: H.264 (the clips' video) and AAC (so that direct play is offered). */
    @Before fun decoders() {
        MediaCodecUtil.clearDecoderInfoCache()
        for (mime in listOf("video/avc", "audio/mp4a-latm")) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (mime == "video/avc") caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("t.$mime").setCapabilities(caps.build()).build())
            ShadowMediaCodec.addDecoder("t.$mime", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> o.put(i) })
        }
    }

    /** Ends the controllers the rule tests started; AppTest then waits for the players' closing calls. */
    @After fun closePlayers() {
        scopes.forEach { it.cancel() }
    }

    override val checkSeconds = 15

    private fun pb(videoId: String): PlaybackSession? = st.playbacks.values.lastOrNull { it.videoId == videoId }
    private fun playingFrom(videoId: String, from: Double) =
        check("$videoId spielt ab $from", 25) { pb(videoId)?.let { it.state == "playing" && it.position > from } == true }
    private fun progress(videoId: String) = st.progress.firstOrNull { it.userId == "u-nutzer" && it.videoId == videoId }

    private fun home() { ui.launchAs(Ui.USER); expect("Weiterschauen", 25) }
    private fun film(title: String, button: String) { home(); ui.scroll(title); ui.tap(title); expect(button); ui.tap(button) }
    private fun series(title: String, button: String) {
        home(); ui.tap("Bibliotheken"); expect("Meine Listen"); ui.tap("Serien"); expect(title)
        ui.tap(title); expect(button); ui.tap(button)
    }

    /** A real tap at a point of the window (fractions of its size); taps twice for a double tap. */
    private fun touch(fx: Float, fy: Float, double: Boolean = false) {
        val v = ui.activity.window.decorView
        repeat(if (double) 2 else 1) {
            val t = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.width * fx, v.height * fy, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, v.width * fx, v.height * fy, 0))
            ui.idle(100)
        }
        ui.idle(400)
    }

    /** Shows the controls (a single tap on the picture) unless they are up. */
    private fun showControls() { if (!ui.has("10 Sekunden vor")) touch(0.5f, 0.3f); expect("10 Sekunden vor", 3) }

    private fun login(email: String, token: String) = Regex("\"${token}_token\"\\s*:\\s*\"([^\"]+)\"")
        .find(ui.post("/api/auth/login", """{"email":"$email","password":"${Ui.PASSWORDS[email]}"}"""))!!.groupValues[1]

    /** POSTs a command as the admin (ADM-ACT-2's call). */
    private fun command(playId: String, action: String, message: String? = null) =
        ui.post("/api/admin/activity/$playId/command", """{"action":"$action"${message?.let { ""","message":"$it"""" } ?: ""}}""", login(Ui.ADMIN, "access"))

    /** The app's AppState, read from the root composition (for state no user can reach in a test's time). */
    private fun appState(): AppState {
        fun find(v: View): AbstractComposeView? = v as? AbstractComposeView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        fun field(o: Any, c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }.get(o)!!
        val wrapped = field(find(ui.activity.window.decorView)!!, AbstractComposeView::class.java, "composition")
        val impl = field(wrapped, wrapped.javaClass, "original")
        val table = impl.javaClass.getMethod("getSlotTable\$runtime").invoke(impl)
        return (table.javaClass.getMethod("getSlots").invoke(table) as Array<*>).filterIsInstance<AppState>().first()
    }

    /** PLAY-1: "Weiter" on the series page resumes the episode by direct play, titled "Serie · Sx Ey · Titel". */
    @Test fun resumeEpisode() {
        series("Die Leuchtturmwärter", "Weiter: S1 E2")
        expect("Die Leuchtturmwärter · S1 E2 · Nebelhorn")
        playingFrom("e-l-1-2", 1200.5)
        check("direkt") { st.streams.values.single { it.videoId == "e-l-1-2" }.mode == "direct" && pb("e-l-1-2")!!.position < 1260 }
    }

    /** PLAY-2: pause, ⏩10 and a double tap on the right half move the transcoded film; play resumes. */
    @Test fun playbackControls() {
        film("Der lange Winter", "Weiter ab 30:00")
        playingFrom("v-winter", 1801.0)
        showControls(); ui.tap("Pause")
        check("pausiert") { pb("v-winter")!!.state == "paused" }
        val at = synchronized(st) { pb("v-winter")!!.position }
        ui.tap("10 Sekunden vor")
        check("+10 s") { pb("v-winter")!!.position in at + 9..at + 11 }
        touch(0.85f, 0.7f, double = true)
        check("+20 s") { pb("v-winter")!!.position in at + 19..at + 21 }
        showControls(); ui.tap("Abspielen")
        playingFrom("v-winter", at + 20.5)
    }

    /** PLAY-3: another audio track reloads the transcode with audio=1. */
    @Test fun audioTrack() {
        film("Der lange Winter", "Weiter ab 30:00")
        showControls(); ui.tap("Tonspur")
        ui.tap("Englisch – Englisch – AAC Stereo")
        check("Tonspur 1") { st.streams.values.single { it.videoId == "v-winter" }.audioIndex == 1 && pb("v-winter")?.audioIndex == 1 }
        playingFrom("v-winter", 1800.5)
    }

    /** PLAY-4: subtitles off, then an embedded track that is prepared first; its cues show and the choice is kept. */
    @Test fun subtitles() {
        film("Der lange Winter", "Weiter ab 30:00")
        expect("Deutsch – Zeile", 25)
        showControls(); ui.tap("Untertitel"); ui.tap("Aus")
        check("keine Untertitel") { !ui.has("Zeile") && ui.prefs.getString("subtitles", null) == "off" }
        showControls(); ui.tap("Untertitel"); ui.tap("Englisch · Englisch · srt")
        expect("Untertitel werden vorbereitet …", 3)
        expect("Englisch – Zeile", 30)
        check("Heartbeat meldet Englisch") { pb("v-winter")?.subtitle == "Englisch · srt" && ui.prefs.getString("subtitles", null) == "lang:en" }
    }

    /** PLAY-5: a fixed quality reloads the stream and is remembered. */
    @Test fun quality() {
        film("Der lange Winter", "Weiter ab 30:00")
        showControls(); ui.tap("HD")
        expect("Auto (Original (1080p))")
        ui.tap("720p")
        check("720p") { st.streams.values.single { it.videoId == "v-winter" }.quality == "720p" && ui.prefs.getString("quality", null) == "720p" }
        playingFrom("v-winter", 1800.5)
        assertEquals("720p", synchronized(st) { pb("v-winter")!!.quality })
    }

    /** PLAY-6: the picture fit cycles Original → Füllen → Strecken, reaches the video view and is remembered. */
    @Test fun pictureFit() {
        film("Der lange Winter", "Weiter ab 30:00")
        fun view(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { view(g.getChildAt(it)) } }
        showControls(); ui.tap("Bild: Original")
        expect("Bild: Füllen")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view(ui.activity.window.decorView)!!.resizeMode)
        ui.tap("Bild: Füllen")
        expect("Bild: Strecken")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view(ui.activity.window.decorView)!!.resizeMode)
        assertEquals("stretch", ui.prefs.getString("player_fit", null))
    }

    /** PLAY-7: "Rückblick überspringen" jumps to the intro, "Intro überspringen" past it. */
    @Test fun skipRecapAndIntro() {
        synchronized(st) { progress("e-l-1-2")!!.watched = true }
        series("Die Leuchtturmwärter", "Abspielen: S1 E3")
        expect("Rückblick überspringen"); ui.tap("Rückblick überspringen")
        playingFrom("e-l-1-3", 30.0)
        expect("Intro überspringen")
        ui.tap("Intro überspringen")
        playingFrom("e-l-1-3", 85.0)
        assertFalse(ui.has("Intro überspringen"))
    }

    /** PLAY-8: in the credits a countdown offers the next episode; "Jetzt starten" finishes this one and plays the next. */
    @Test fun nextEpisode() {
        synchronized(st) { st.progress += de.beltevia.media.stub.ProgressRec("u-nutzer", "e-k-1-1", 2501.0) }
        series("Küstenwache Nord", "Weiter: S1 E1")
        expect("Nächste Folge in")
        assertFalse(ui.has("Abspann überspringen"))
        ui.tap("Jetzt starten")
        expect("Küstenwache Nord · S1 E2 · Schmuggelware")
        playingFrom("e-k-1-2", 0.5)
        check("S1 E1 gesehen") { progress("e-k-1-1")!!.watched }
    }

    /** PLAY-9: after two hours of chained episodes the next one pauses and asks "Noch da?"; "Ja" plays on. */
    @Test fun stillWatching() {
        synchronized(st) { st.progress += de.beltevia.media.stub.ProgressRec("u-nutzer", "e-k-1-1", 2501.0) }
        series("Küstenwache Nord", "Weiter: S1 E1")
        expect("Nächste Folge in")
        appState().chainSeconds = 7200.0
        ui.tap("Jetzt starten")
        expect("Noch da?")
        expect("Ohne Antwort endet die Wiedergabe in 5")
        check("angehalten") { pb("e-k-1-2")?.state == "paused" }
        ui.tap("Ja, weiterschauen")
        playingFrom("e-k-1-2", 0.5)
        assertFalse(ui.has("Noch da?"))
    }

    /** PLAY-10: progress is saved while playing; leaving saves the position and ends stream and playback. */
    @Test fun progressAndClose() {
        film("Der lange Winter", "Weiter ab 30:00")
        playingFrom("v-winter", 1800.5)
        check("Fortschritt gespeichert", 25) { progress("v-winter")!!.position >= 1810 }
        ui.idle(2000)
        ui.back()
        check("Sitzung beendet") {
            st.streams.values.none { it.videoId == "v-winter" } && pb("v-winter")!!.endReason == "vom Zuschauer beendet" &&
                progress("v-winter")!!.position > 1811
        }
    }

    /** PLAY-11: an admin message shows with OK; an admin stop leaves only "Zurück" and ends the playback as stopped. */
    @Test fun adminCommands() {
        film("Der lange Winter", "Weiter ab 30:00")
        playingFrom("v-winter", 1800.5)
        val id = synchronized(st) { pb("v-winter")!!.playId }
        command(id, "message", "Gleich ist Wartung")
        expect("Nachricht vom Admin: Gleich ist Wartung", 10)
        ui.tap("OK")
        command(id, "stop")
        expect("Die Wiedergabe wurde vom Admin beendet.", 10)
        assertFalse(ui.has("OK"))
        ui.tap("Zurück")
        check("vom Admin beendet: ${synchronized(st) { pb("v-winter")!!.endReason }}") { pb("v-winter")!!.endReason == "vom Admin beendet" }
    }

    /** PLAY-12: a broken direct file falls back to transcoding at the same position. */
    @Config(qualifiers = "w400dp-h1400dp")
    @Test fun directFallback() {
        home(); ui.tap("Bibliotheken"); expect("Meine Listen"); ui.tap("Filme"); expect("Mondlicht"); ui.tap("A–Z"); expect("123 Sekunden")
        ui.tap("123 Sekunden"); expect("Abspielen"); ui.tap("Abspielen")
        expect("Direkte Wiedergabe nicht möglich – wird umgewandelt", 20)
        check("umgewandelt") { st.streams.values.any { it.videoId == "v-123" && it.mode == "hls" } }
        playingFrom("v-123", 0.5)
    }

    /** PLAY-1 (rule): "Weiter ab" and "Neu starten" only past 60 s; "Neu starten" plays from 0. */
    @Test fun resumeThreshold() {
        synchronized(st) { progress("v-winter")!!.position = 61.0; progress("e-l-1-2")!!.position = 60.0 }
        home(); ui.tap("Der lange Winter")
        expect("Weiter ab 1:01")
        ui.tap("Neu starten")
        playingFrom("v-winter", 0.5)
        check("von vorn") { st.streams.values.single { it.videoId == "v-winter" }.offset == 0.0 && pb("v-winter")!!.position < 30 }
        ui.back(); ui.back(); ui.tap("Bibliotheken"); ui.tap("Serien"); ui.tap("Die Leuchtturmwärter")
        expect("Abspielen: S1 E2")
    }

    /** PLAY-4 (rule): WebVTT into cues: header and notes dropped, ids, settings, tags, entities, hours, commas, order. */
    @Test fun vttCues() {
        val vtt = "WEBVTT - Titel\r\n\r\nNOTE nur ein Hinweis\r\n\r\n2\r\n00:01:02.500 --> 00:01:04.000 align:start line:90%\r\n" +
            "<i>Zwei</i> &amp;lt; &amp; <c.gelb>drei</c>\r\nZeile &lt;b&gt;\r\n\r\n00:00:01,000 --> 00:00:02,000\r\n{\\an8}Eins\r\n\r\n" +
            "01:00:00.000 --> 01:00:01.000\r\n\r\n02:03.5 --> 02:04.5\r\nKurz\r\n"
        assertEquals(listOf(Cue(1.0, 2.0, "Eins"), Cue(62.5, 64.0, "Zwei &lt; & drei\nZeile <b>"), Cue(123.5, 124.5, "Kurz")), parseVtt(vtt))
    }

    // ---- The controller's rules, driven through a stand-in for the platform player --------------------------

    private class FakePlayer : PlatformPlayer {
        override val state = MutableStateFlow(PlayerSnapshot(durationSec = 3000.0, isBuffering = false))
        var loads = 0
        fun at(s: Double, playing: Boolean = state.value.isPlaying, buffering: Boolean = false) {
            state.value = state.value.copy(positionSec = s, isPlaying = playing, isBuffering = buffering)
        }
        override fun load(url: String, hls: Boolean, startSeconds: Double, audioIndex: Int?) { loads++; at(startSeconds) }
        override fun play() = at(state.value.positionSec, true)
        override fun pause() = at(state.value.positionSec, false)
        override fun seekTo(seconds: Double) = at(seconds)
        override fun selectAudioTrack(index: Int) {}
        override fun release() {}
    }

    /** A controller for [videoId] as the user, on an AppState of its own, started and loaded. */
    private fun controller(videoId: String, random: RandomRun? = null): Pair<PlayerController, FakePlayer> {
        val m = mutableMapOf<String, String>("server" to server.baseUrl, "refresh_token" to login(Ui.USER, "refresh"))
        val app = AppState(object : KeyValueStore {
            override fun get(key: String) = m[key]
            override fun set(key: String, value: String?) { if (value == null) m.remove(key) else m[key] = value }
        })
        val p = FakePlayer()
        val ctl = PlayerController(app, videoId, p, CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scopes += it }, random)
        ctl.start()
        check("geladen") { ctl.plan != null && ctl.meta != null && (random == null || ctl.randomNext != null) }
        return ctl to p
    }

    /** PLAY-5 (rule): 8 s of buffering on auto quality steps down to 60 % of the bitrate, once per step, not below the last. */
    @Test fun qualityStepDown() {
        val (c, p) = controller("v-winter")
        assertEquals("max", c.plan!!.quality)
        p.at(5.0, playing = false, buffering = true)
        ui.idle(7000)
        assertEquals("max", c.plan!!.quality)
        check("480p", 5) { c.plan!!.quality == "480p" && c.notice == "Verbindung zu langsam – Qualität wird verringert" }
        p.at(5.0, playing = false, buffering = true)
        check("360p", 12) { c.plan!!.quality == "360p" }
        val loads = p.loads
        p.at(5.0, playing = false, buffering = true)
        ui.idle(9000)
        assertEquals(loads, p.loads)
    }

    /** PLAY-2 (rule): a transcoded seek to the very end lands on the last second once the stream is there. */
    @Test fun seekToEnd() {
        val (c, p) = controller("v-winter")
        assertEquals("hls", c.plan!!.mode)
        p.state.value = p.state.value.copy(durationSec = c.duration - c.offset)
        c.seekTo(c.duration, p.state.value)
        check("am Ende", 3) { c.seekTarget == null && p.state.value.positionSec == c.duration - 1 - c.offset }
    }

    /** PLAY-7 (rule): recap, then intro (no zone), then preview within the credits; skipping the recap lands on its end. */
    @Test fun segmentChoice() {
        val (c, p) = controller("e-l-1-3")
        p.at(10.0, playing = true); ui.idle(700)
        assertEquals("Rückblick überspringen" to 30.0, c.skipZone)
        c.skipZoneNow(p.state.value); ui.idle(700)
        assertEquals(30.0, p.state.value.positionSec, 0.01)
        assertTrue(c.inIntro); assertEquals(null, c.skipZone)
        p.at(84.5); ui.idle(700)
        assertFalse(c.inIntro)
        p.at(2660.0); ui.idle(700)
        assertEquals("Vorschau überspringen" to 2695.0, c.skipZone)
        assertTrue(c.inCredits)
    }

    /** PLAY-8 (rule): the credits countdown runs 10 s from the credits, then moves on; without credits 10 s before the end. */
    @Test fun nextCountdown() {
        val (c, p) = controller("e-l-2-1")
        p.at(2600.0, playing = true); ui.idle(700)
        assertEquals(null, c.countdown)
        p.at(2683.4); ui.idle(700)
        assertEquals(7, c.countdown)
        p.at(2690.5); ui.idle(700)
        assertTrue(c.autoNext); assertEquals(null, c.countdown)
        val (m, q) = controller("v-roboter", RandomRun(null, false, true))
        q.at(4800 - 3.2, playing = true); ui.idle(700)
        assertEquals(4, m.countdown)
        assertEquals(m.randomNext!!.id, m.nextId)
    }

    /** PLAY-11 (rule): pause, resume, message and stop act on the player and are acknowledged once. */
    @Test fun heartbeatCommands() {
        val (c, p) = controller("v-winter")
        p.at(1.0, playing = true)
        val id = synchronized(st) { pb("v-winter")!!.playId }
        command(id, "pause")
        check("pausiert", 8) { c.adminMessage == "Die Wiedergabe wurde vom Admin pausiert." && !p.state.value.isPlaying && pb("v-winter")!!.command == null }
        command(id, "resume")
        check("weiter", 8) { c.adminMessage == null && p.state.value.isPlaying }
        command(id, "message", "Hallo")
        check("Nachricht", 8) { c.adminMessage == "Nachricht vom Admin: Hallo" && p.state.value.isPlaying }
        command(id, "stop", "Wartung")
        check("gestoppt", 8) { c.stopped && c.adminMessage == "Die Wiedergabe wurde vom Admin beendet. Wartung" && pb("v-winter")!!.stopAcked }
        assertFalse(p.state.value.isPlaying)
    }
}
