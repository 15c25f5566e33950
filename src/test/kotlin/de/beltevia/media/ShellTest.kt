package de.beltevia.media

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import de.beltevia.media.api.Api
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.LoginResponse
import de.beltevia.media.api.Me
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ShellTest : AppTest() {

    /** NAV-1: a stack per tab, "Zurück" on deeper levels, system back one level, then to "Für dich"; the player without bars. */
    @Test fun tabsStacksAndBack() {
        ui.launchAs(Ui.USER)
        expect("Weiterschauen")
        ui.tap("Bibliotheken"); expect("Kinderfilme")
        assertFalse(ui.has("Zurück"))
        ui.tap("Kinderfilme"); expect("Der kleine Roboter")
        assertTrue(ui.has("Zurück"))
        ui.tap("Suche"); ui.idle(500)
        assertFalse(ui.has("Zurück"))
        ui.tap("Bibliotheken"); expect("Der kleine Roboter")
        ui.back(); expect("Favoriten")
        assertFalse(ui.has("Zurück"))
        ui.back(); expect("Weiterschauen")
        ui.scroll("Der kleine Roboter"); ui.tap("Der kleine Roboter")
        expect("Abspielen"); ui.tap("Abspielen"); expect("10 Sekunden vor")
        assertFalse(ui.has("Für dich") || ui.has("Zurück")) // Player: Vollbild ohne Leisten
    }

    /** START-1: with a stored session and no server, the splash shows the error text instead of its texts. */
    @Test fun splashShowsConnectionError() {
        ui.prefs.edit().putString("refresh_token", "alt").commit()
        server.stop()
        ui.launch()
        expect("Keine Verbindung zum Server", 10)
    }

    /** START-7: the server ends the session (refresh refused): back to the login with the server's message. */
    @Test fun endedSessionLeadsToLogin() {
        ui.launchAs(Ui.USER)
        expect("Weiterschauen")
        synchronized(server.store) { server.store.revokeAll(server.store.userByEmail(Ui.USER)!!.id) }
        ui.tap("Bibliotheken")
        expect("Sitzung abgelaufen. Bitte neu anmelden.")
        expect("Anmelden")
        assertNull(ui.prefs.getString("refresh_token", null))
    }

    /** UPD-1: the offered update is downloaded, checked and handed to the installer; a declined one comes not again. */
    @Test fun updateOfferedInstalledAndDeclined() {
        ui.prefs.edit().putString("last_seen_version", "1").commit()
        ui.launchAs(Ui.USER, quiet = false)
        expect("Version 1.2.0 ist verfügbar.")
        ui.tap("Jetzt aktualisieren")
        var started: Intent? = null
        repeat(100) { if (started == null) { started = shadowOf(ui.activity).nextStartedActivity; ui.idle(100) } }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("de.beltevia.media.updates", started!!.data!!.authority)

        ui.launch()
        expect("Version 1.2.0 ist verfügbar.")
        ui.tap("Später")
        assertEquals("3", ui.prefs.getString("update_dismissed", null))
        ui.launch(); expect("Weiterschauen"); ui.idle(2000)
        assertFalse(ui.has("Update verfügbar"))
    }

    /** UPD-2 / UPD-4: Profil → App: manual check finds the update; "Changelog" shows the version history. */
    @Test fun aboutUpdateCheckAndChangelog() {
        ui.launchAs(Ui.USER); expect("Weiterschauen")
        ui.tap("Profil"); ui.tap("App")
        expect("(Build 1)")
        ui.scroll("Nach Updates suchen"); ui.tap("Nach Updates suchen")
        expect("Version 1.2.0 verfügbar.")
        expect("Update verfügbar")
        ui.tap("Später")
        ui.scroll("Changelog"); ui.tap("Changelog")
        expect("Versionsgeschichte")
        expect("Version 1.2.0 · 01.12.2026")
        expect("Version 1.0.0 · 01.08.2026 (installiert)")
    }

    /** UPD-3: after an update "Neu in Version …" lists the new versions once. */
    @Test fun whatsNewAfterUpdate() {
        ui.prefs.edit().putString("update_dismissed", "3").putString("last_seen_version", "0").commit()
        ui.launchAs(Ui.USER, quiet = false)
        expect("Neu in Version 1.0.0")
        expect("Erste Version")
        ui.tap("OK")
        assertEquals("1", ui.prefs.getString("last_seen_version", null))
    }

    /** LIVE-1: a change event reloads the library list and the live screen shown. */
    @Test fun changeEventsReloadLiveScreens() {
        ui.launchAs(Ui.USER); expect("Weiterschauen")
        ui.tap("Bibliotheken"); expect("Kinderfilme")
        synchronized(server.store) { server.store.libraries.first { it.id == "lib-kinder" }.name = "Familienfilme" }
        server.events.changed()
        expect("Familienfilme", 10)
        ui.tap("Familienfilme"); expect("Der kleine Roboter")
        synchronized(server.store) { server.store.video("v-roboter")!!.title = "Der große Roboter" }
        server.events.changed()
        expect("Der große Roboter", 10)
    }

    /** NAV-1 rules: tab switch keeps stacks, tapping the active tab pops to its root, back, replace, reset. */
    @Test fun navigatorStacks() {
        val nav = Navigator()
        val removed = mutableListOf<Long>()
        nav.onRemove = { removed += it }
        nav.push(Screen.Movie("a")); nav.push(Screen.Movie("b"))
        nav.tab(Screen.Search); nav.push(Screen.Series("s"))
        nav.replace(Screen.Season("s", 1))
        assertEquals(listOf(Screen.Search, Screen.Season("s", 1)), nav.entries.map { it.screen })
        nav.tab(Screen.Home)
        assertEquals(Screen.Movie("b"), nav.current)
        nav.tab(Screen.Home)
        assertEquals(1, nav.depth)
        nav.tab(Screen.Search)
        assertTrue(nav.back()); assertEquals(Screen.Search, nav.current)
        assertTrue(nav.back()); assertEquals(Screen.Home, nav.activeTab)
        assertFalse(nav.back())
        nav.tab(Screen.Search); assertEquals(Screen.Search, nav.current)
        removed.clear(); nav.reset()
        assertEquals(2, removed.size)
        assertEquals(Screen.Home, nav.current)
    }

    /** START-1/7 rules: Api refreshes a missing or refused access token once and retries; a refused refresh ends the session. */
    @Test fun apiRefreshAndRetry() = runBlocking {
        val store = MapStore().apply { this["server"] = server.baseUrl }
        val api = Api(store)
        val login = api.postAnon<LoginRequest, LoginResponse>("/api/auth/login", LoginRequest(Ui.USER, Ui.PASSWORDS[Ui.USER]!!))
        store["refresh_token"] = login.refreshToken
        assertEquals(Ui.USER, api.get<Me>("/api/auth/me").email) // ohne Access-Token: erst erneuern
        val first = api.accessToken
        server.advanceClock(901) // Access-Token abgelaufen → 401 → Refresh → Wiederholung
        assertEquals(Ui.USER, api.get<Me>("/api/auth/me").email)
        assertTrue(first != api.accessToken)
        synchronized(server.store) { server.store.revokeAll(server.store.userByEmail(Ui.USER)!!.id) }
        val e = runCatching { api.get<Me>("/api/auth/me") }.exceptionOrNull() as ApiException
        assertEquals(401, e.status)
        assertEquals("Sitzung abgelaufen. Bitte neu anmelden.", api.sessionEnded.value)
        assertFalse(api.hasSession)
    }

    /** Api's error texts: the server's detail, field errors with their field, no connection. */
    @Test fun apiErrorTexts() = runBlocking {
        val api = Api(MapStore().apply { this["server"] = server.baseUrl })
        fun msg(block: suspend () -> Unit) = (runBlocking { runCatching { block() }.exceptionOrNull() } as ApiException).message
        assertEquals("E-Mail oder Passwort falsch.", msg { api.postAnon<LoginRequest, LoginResponse>("/api/auth/login", LoginRequest(Ui.USER, "falsch")) })
        assertTrue(msg { api.postAnon<JsonObject, LoginResponse>("/api/auth/login", JsonObject(mapOf("email" to JsonPrimitive(Ui.USER)))) }!!.startsWith("password: "))
        server.stop()
        assertTrue(msg { api.get<Me>("/api/auth/me") }!!.startsWith("Keine Verbindung zum Server"))
    }

    /** Theme fallback: unknown or missing theme ids fall back to the first theme. */
    @Test fun themeFallback() {
        assertEquals(THEMES[0].third, themeColor("gibt-es-nicht"))
        assertEquals(THEMES[0].third, themeColor(null))
        assertEquals(THEMES.first { it.first == "blau" }.third, themeColor("blau"))
    }

    /** UPD-1 rule: only a strictly newer versionCode than the installed one is offered. */
    @Test fun updateVersionComparison() = runBlocking {
        AndroidCtx.app = RuntimeEnvironment.getApplication()
        val app = AppState(MapStore().apply { this["server"] = server.baseUrl })
        assertEquals(3, app.checkUpdate()?.versionCode)
        for ((code, offered) in listOf(1 to false, 2 to true)) {
            synchronized(server.store) { server.store.update = JsonObject(server.store.update!! + ("version_code" to JsonPrimitive(code))) }
            assertEquals(offered, app.checkUpdate() != null)
        }
    }

    private class MapStore : KeyValueStore {
        val map = mutableMapOf<String, String>()
        override fun get(key: String) = map[key]
        override fun set(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    }
}
