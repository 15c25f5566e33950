package de.beltevia.media

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.beltevia.media.stub.Store
import de.beltevia.media.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host's screen and touch for the tests and the start: MainActivity under Robolectric against the
 * stand-in media server, driven through Compose's semantics tree.
 */
class Ui(val server: StubServer) {
    companion object {
        const val ADMIN = "admin@beltevia.local"
        const val USER = "nutzer@beltevia.local"
        const val TOTP = "totp@beltevia.local"

        /** The seed's passwords (stubs/seed.json). */
        val PASSWORDS = mapOf(
            ADMIN to "Admin-Passwort1!", USER to "Nutzer-Passwort1!", TOTP to "Totp-Passwort1!",
            "neu@beltevia.local" to "Start-Passwort1!",
        )
    }

    lateinit var activity: MainActivity

    /** The app's stored settings. */
    val prefs: SharedPreferences get() = RuntimeEnvironment.getApplication().getSharedPreferences("jalvalix", Context.MODE_PRIVATE)

    /** POSTs JSON [body] to the stand-in server, as the holder of the access [token] if given; returns the answer. */
    fun post(path: String, body: String, token: String? = null): String {
        val c = java.net.URL(server.baseUrl + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** Points the app's stored server setting at the stand-in server, then starts MainActivity. */
    fun launch(): Ui {
        prefs.edit().putString("server", server.baseUrl).commit()
        // Frames come only as time passes in idle: a popup polls its position every frame, and Robolectric's
        // default choreographer would run those frames back to back without end.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        return this
    }

    /** Signs in at the stand-in server first and stores the session as the app does, then starts MainActivity. */
    fun launchAs(email: String, password: String = PASSWORDS.getValue(email), quiet: Boolean = true): Ui {
        val body = post("/api/auth/login", """{"email":"$email","password":"$password"}""")
        val refresh = Regex("\"refresh_token\"\\s*:\\s*\"([^\"]+)\"").find(body)!!.groupValues[1]
        // Known versions: no "Was ist neu" and no update offer over the screen, unless [quiet] is false.
        val offered = Regex("\"version_code\"\\s*:\\s*(\\d+)").find(java.net.URL(server.baseUrl + "/app/android.json").readText())
        val app = RuntimeEnvironment.getApplication()
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        prefs.edit()
            .putString("refresh_token", refresh).apply {
                if (quiet) putString("last_seen_version", installed.toString()).putString("update_dismissed", offered?.groupValues?.get(1))
            }.commit()
        return launch()
    }

    /**
     * Lets [ms] pass on the main looper and in real time alike: coroutine delays off the main looper
     * and the network run in real time.
     */
    fun idle(ms: Long = 200) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            // Compose measures and lays out on draw, and nothing draws here: do it as a frame would.
            if (::activity.isInitialized) roots().forEach {
                it.view.javaClass.getMethod("measureAndLayout", Boolean::class.javaPrimitiveType).invoke(it.view, true)
            }
            Thread.sleep(minOf(left, 50))
            left -= 50
        }
    }

    /** The Compose roots of every window (activity, dialogs, menus), the topmost first. */
    private fun roots(): List<ViewRootForTest> {
        fun find(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return windows().filter { it.isAttachedToWindow }.mapNotNull { find(it) }.reversed()
    }

    private fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }
            .get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>()
    }

    /**
     * Ends every window's composition and runs what that posts. Robolectric drops the main looper's queue after a
     * test, while Compose's shared main dispatcher would still count its run as posted: the next test's app
     * would then never run a coroutine on the main thread.
     */
    fun close() {
        windows().filterIsInstance<ViewGroup>().forEach { it.removeAllViews() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.ownTexts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** The texts on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.ownTexts() }.filter { it.isNotBlank() }

    fun has(text: String) = texts().any { text in it }

    /** Waits (virtual and real time) until [text] is on screen; false after [seconds]. */
    fun waitFor(text: String, seconds: Int = 15): Boolean {
        repeat(seconds * 10) { if (has(text)) return true; idle(100) }
        return has(text)
    }

    /** The node that shows [text] (exactly, else as a part) and carries [key] itself or on an ancestor. */
    private fun target(text: String, key: SemanticsPropertyKey<*>): SemanticsNode {
        val all = nodes()
        val hits = all.filter { n -> n.ownTexts().any { it == text } } + all.filter { n -> n.ownTexts().any { text in it } }
        for (n in hits) {
            var cur: SemanticsNode? = n
            while (cur != null) { if (cur.config.getOrNull(key) != null) return cur; cur = cur.parent }
        }
        error(if (hits.isEmpty()) "nicht auf dem Bildschirm: $text\n${texts()}" else "keine Aktion an: $text")
    }

    fun tap(text: String) {
        target(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }

    fun longTap(text: String) {
        target(text, SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!.invoke()
        idle(300)
    }

    /** Types into the text field whose label (or current text) shows [label]. */
    fun type(label: String, text: String) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.firstOrNull { f ->
            fun inside(n: SemanticsNode): Boolean = n.ownTexts().any { label in it } || n.children.any { inside(it) }
            inside(f)
        } ?: error("kein Eingabefeld: $label\n${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle(300)
    }

    /** Scrolls every scrollable container until [text] is on screen. */
    fun scroll(text: String) {
        repeat(40) {
            if (has(text)) return
            nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.forEach {
                it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f)
            }
            idle(200)
        }
        if (!has(text)) error("nicht gefunden beim Scrollen: $text")
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle(300)
    }

    /** Writes the window as target/screens/[name].png. */
    fun shot(name: String): File {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    /** Runs one step of a step file (see README). */
    fun step(line: String) {
        val parts = line.trim().split(Regex("\\s+"), limit = 2)
        val arg = parts.getOrElse(1) { "" }
        when (parts[0]) {
            "tap" -> tap(arg)
            "longtap" -> longTap(arg)
            "type" -> arg.split(Regex("\\s+"), limit = 2).let { type(it[0], it.getOrElse(1) { "" }) }
            "scroll" -> scroll(arg)
            "back" -> back()
            "wait" -> idle((arg.toDouble() * 1000).toLong())
            "expect" -> if (!waitFor(arg, 10)) error("erwartet, aber nicht auf dem Bildschirm: $arg\n${texts()}")
            "shot" -> println("Bild: " + shot(arg))
            else -> error("unbekannter Schritt: $line")
        }
    }
}

/** Base of the app's tests: a fresh stand-in server for each test and the host's screen and touch on it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    lateinit var ui: Ui

    @Before fun startServer() {
        server = StubServer().apply { start() }
        ui = Ui(server)
    }

    @After fun stopServer() {
        ui.close()
        // A closed player still saves and ends its playback, then posts to the main thread: let that finish here.
        for (i in 0..50) if (synchronized(server.store) { server.store.playbacks.values.all { it.endedAt != null } }) break else ui.idle(100)
        ui.idle(500)
        server.stop()
    }

    /** How long [check] waits unless told. */
    protected open val checkSeconds = 10

    /** Waits until [cond] holds on the stand-in server's data (read under its lock); fails with [what] and the screen. */
    fun check(what: String, seconds: Int = checkSeconds, cond: Store.() -> Boolean) {
        val st = server.store
        repeat(seconds * 10) { if (synchronized(st) { st.cond() }) return; ui.idle(100) }
        assertTrue("$what; auf dem Bildschirm: ${ui.texts()}", synchronized(st) { st.cond() })
    }

    /** Asserts that [text] comes on screen within [seconds]. */
    fun expect(text: String, seconds: Int = 15) =
        assertTrue("erwartet: $text, auf dem Bildschirm: ${ui.texts()}", ui.waitFor(text, seconds))
}
