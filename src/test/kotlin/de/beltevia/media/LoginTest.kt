package de.beltevia.media

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.beltevia.media.api.Me
import de.beltevia.media.stub.InfoSeed
import de.beltevia.media.stub.Passwords
import de.beltevia.media.stub.Totp
import de.beltevia.media.stub.librariesFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sign-in (§3 START-2..6), the Profil tab (§4 ACC-1..10) and several accounts (§5 SW-1..4). */
class LoginTest : AppTest() {
    private val st get() = server.store
    private val neu = "neu@beltevia.local"

    /** No update offer and no "what's new" dialog over the screens. */
    @Before fun quiet() {
        synchronized(st) { st.update = null }
        ui.prefs.edit().putString("last_seen_version", "999999").commit()
    }

    private fun user(email: String) = synchronized(st) { st.userByEmail(email)!! }
    private fun refreshFor(email: String) = synchronized(st) { st.issueTokens(user(email)).second }

    /** Opens the app with a session the stand-in issued (also for accounts with two-factor sign-in). */
    private fun open(email: String) {
        ui.prefs.edit().putString("refresh_token", refreshFor(email)).commit()
        ui.launch(); expect("Profil", 25)
        ui.tap("Profil"); expect(email)
    }

    private fun login() { ui.launch(); expect("Passwort vergessen?", 25) }

    private fun credentials(email: String, password: String = Ui.PASSWORDS.getValue(email)) {
        ui.type("E-Mail", email); ui.type("Passwort", password); ui.tap("Anmelden")
    }

    private fun until(what: String, cond: () -> Boolean) {
        repeat(150) { if (synchronized(st) { cond() }) return; ui.idle(100) }
        assertTrue("$what; auf dem Bildschirm: ${ui.texts()}", synchronized(st) { cond() })
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    private fun SemanticsNode.shows(t: String) = all().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true }
    private fun clickable(t: String) = ui.nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(t) }

    /** Taps the section chip [label] (the first clickable showing it; the tab bar may show the same word). */
    private fun chip(label: String) { clickable(label).config[SemanticsActions.OnClick].action!!.invoke(); ui.idle(400) }

    private fun enabled(t: String) = clickable(t).config.getOrNull(SemanticsProperties.Disabled) == null

    /** Flips the [i]th switch on screen. */
    private fun toggle(i: Int) {
        ui.nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[i]
            .config[SemanticsActions.OnClick].action!!.invoke()
        ui.idle(300)
    }

    /** START-2: a changed server address, the API version hint, a wrong then the right password (status ok); the e-mail is kept. */
    @Test fun signInWithPassword() {
        synchronized(st) { st.info = InfoSeed(apiVersion = 2) }
        login()
        ui.tap("Server: ${server.baseUrl} ▼"); ui.type("Server", "http://127.0.0.1:9")
        credentials(Ui.USER, "Falsch-Passwort1!"); expect("Keine Verbindung zum Server")
        ui.type("Server", server.baseUrl + "/"); ui.tap("Anmelden")
        expect("E-Mail oder Passwort falsch."); expect("Der Server ist neuer als diese App")
        assertEquals(server.baseUrl, ui.prefs.getString("server", null))
        ui.type("Passwort", Ui.PASSWORDS.getValue(Ui.USER)); ui.tap("Anmelden")
        expect("Weiterschauen", 25)
        assertEquals(Ui.USER, ui.prefs.getString("last_email", null))
    }

    /** START-3: status totp_required → the code step; a code by e-mail, "Andere Methode", sign-in with a recovery code. */
    @Test fun secondFactor() {
        login(); credentials(Ui.TOTP); expect("Code eingeben")
        ui.tap("Code per E-Mail schicken"); expect("Er gilt 10 Minuten")
        until("Code-Mail an ${Ui.TOTP}") { server.outbox.any { it.to == Ui.TOTP } }
        ui.tap("Andere Methode"); expect("Code aus deiner Authenticator-App")
        ui.tap("Wiederherstellungscode verwenden"); ui.type("Wiederherstellungscode", "abcd-efgh-jklm")
        ui.tap("Anmelden"); expect("Profil", 25)
        assertEquals(2, user(Ui.TOTP).recoveryCodes.size)
    }

    /** START-4: status totp_setup → QR code, app link and secret; the first code sets it up, the next one signs in. */
    @Test fun setUpTwoFactor() {
        synchronized(st) { user(neu).passwordExpired = false }
        login(); credentials(neu)
        expect("Zwei-Faktor-Anmeldung einrichten"); expect("QR-Code"); expect("In Authenticator-App öffnen")
        val secret = ui.texts().first { it.startsWith("Schlüssel: ") }.removePrefix("Schlüssel: ").replace(" ", "")
        val step = Totp.step(System.currentTimeMillis())
        ui.type("Code", Totp.codeAt(secret, step)); ui.tap("Anmelden")
        expect("Zwei-Faktor-Anmeldung eingerichtet"); expect("Code eingeben")
        ui.type("Code", Totp.codeAt(secret, step + 1)); ui.tap("Anmelden")
        expect("Profil", 25)
        assertEquals(secret, user(neu).totpSecret)
    }

    /**
     * START-5: status password_change_required → new password. The button needs 8 characters; the server's rule
     * shows and the step stays; a valid one is saved and the next sign-in goes on.
     */
    @Test fun replaceExpiredPassword() {
        login(); credentials(neu); expect("Dein Passwort entspricht nicht mehr der Regel")
        ui.type("Neues Passwort", "Kurz-1!"); assertFalse(enabled("Speichern"))
        ui.type("Neues Passwort", "nurklein-1!"); ui.tap("Speichern")
        expect("Das Passwort braucht einen Großbuchstaben."); assertTrue(ui.has("Dein Passwort entspricht nicht mehr"))
        ui.type("Neues Passwort", "Neu-Passwort2!"); ui.tap("Speichern")
        expect("Passwort geändert. Bitte mit dem neuen Passwort anmelden.")
        assertTrue(Passwords.verify("Neu-Passwort2!", user(neu).password))
        ui.type("Passwort", "Neu-Passwort2!"); ui.tap("Anmelden")
        expect("Zwei-Faktor-Anmeldung einrichten")
    }

    /** START-6: "Passwort vergessen?" asks for the address first, then answers neutrally and the mail goes out. */
    @Test fun forgotPassword() {
        login(); ui.tap("Passwort vergessen?"); expect("zuerst deine E-Mail-Adresse eingeben")
        ui.type("E-Mail", Ui.USER); ui.tap("Passwort vergessen?")
        expect("Wenn die Adresse bekannt ist, kommt gleich eine E-Mail.")
        until("Mail an ${Ui.USER}") { server.outbox.any { it.to == Ui.USER } }
    }

    /** ACC-1: the e-mail, the password deadline, no admin button for a user; "Vorschläge" opens the suggestions. */
    @Test fun profileOverview() {
        open(Ui.TOTP)
        expect("Bitte ändere dein Passwort bis 2027-01-31"); assertFalse(ui.has("Admin-Bereich"))
        ui.tap("💡 Vorschläge"); expect("Neuen Vorschlag machen")
    }

    /** ACC-2: the display name is saved at the server. */
    @Test fun displayName() {
        open(Ui.USER); ui.type("Anzeigename", "Nora B."); ui.tap("Speichern")
        until("Anzeigename gespeichert") { user(Ui.USER).displayName == "Nora B." }
    }

    /** ACC-3: a password change signs out with the hint; the new password holds at the server. */
    @Test fun changePassword() {
        open(Ui.ADMIN); chip("Sicherheit")
        ui.type("Aktuelles Passwort", Ui.PASSWORDS.getValue(Ui.ADMIN)); ui.type("Neues Passwort", "Admin-Passwort2!")
        ui.tap("Passwort ändern")
        expect("Passwort geändert. Bitte mit dem neuen Passwort anmelden.", 20); expect("Passwort vergessen?")
        assertTrue(Passwords.verify("Admin-Passwort2!", user(Ui.ADMIN).password))
    }

    /** ACC-4: new recovery codes after an authenticator code; 10 are left again. */
    @Test fun recoveryCodes() {
        open(Ui.TOTP); chip("Sicherheit"); expect("Noch 3 von 10 Codes übrig.")
        ui.tap("Neue Codes erzeugen"); ui.type("6-stelliger Code", server.totpCode(Ui.TOTP)); ui.tap("Erzeugen")
        expect("Jetzt sichern"); ui.tap("Ich habe sie gesichert")
        expect("Noch 10 von 10 Codes übrig.")
        assertEquals(10, user(Ui.TOTP).recoveryCodes.size)
    }

    /** ACC-5: a colour applies at once and is saved for the account. */
    @Test fun accentColour() {
        open(Ui.USER); chip("Darstellung"); ui.tap("Lila")
        assertEquals(themeColor("lila"), ThemeState.accent)
        until("Farbe gespeichert") { user(Ui.USER).theme == "lila" }
    }

    /** ACC-6, ACC-7, ACC-8: the decoders shown; direct play kept on the device, the two switches below at the server. */
    @Test fun playbackSettings() {
        open(Ui.USER); chip("Wiedergabe"); expect("Kann direkt: Bild")
        toggle(0); assertEquals("false", ui.prefs.getString("direct_play", null))
        toggle(1); until("Gesehenes überspringen aus") { !user(Ui.USER).randomSkipWatched }
        toggle(2); until("Intros überspringen an") { user(Ui.USER).skipIntroAuto }
    }

    /** ACC-9: moving a library down saves the order; "Reihenfolge zurücksetzen" clears it. */
    @Test fun libraryOrder() {
        open(Ui.USER)
        val ids = synchronized(st) { st.librariesFor(user(Ui.USER)).map { it.id } }
        chip("Bibliotheken"); expect("Reihenfolge zurücksetzen")
        ui.tap("↓")
        until("Reihenfolge gespeichert") { user(Ui.USER).libraryOrder == listOf(ids[1], ids[0]) + ids.drop(2) }
        ui.tap("Reihenfolge zurücksetzen")
        until("Reihenfolge zurückgesetzt") { user(Ui.USER).libraryOrder == null }
    }

    /** ACC-10: "Abmelden" returns to the login and revokes the session at the server. */
    @Test fun signOut() {
        open(Ui.USER); ui.tap("Abmelden"); expect("Passwort vergessen?", 20)
        val id = user(Ui.USER).id
        until("Sitzung widerrufen") { st.refreshTokens.values.none { it.userId == id && !it.revoked } }
    }

    /** SW-2, SW-1: adding an account parks the current one; back to it with its PIN — a wrong PIN switches nothing. */
    @Test fun addAccountAndSwitchBackWithPin() {
        open(Ui.USER); ui.tap("Konto hinzufügen → Anmelden")
        expect("Oder wechseln zu", 20); expect("🔒 mit PIN")
        credentials(Ui.ADMIN); expect("Profil", 25); ui.tap("Profil"); expect(Ui.ADMIN)
        ui.tap("Nora"); expect("PIN für Nora")
        ui.type("PIN", "1111"); ui.tap("Wechseln"); expect("Die PIN stimmt nicht.")
        assertEquals(listOf(Ui.USER), savedEmails())
        ui.type("PIN", "2468"); ui.tap("Wechseln")
        expect("Profil", 25); ui.tap("Profil"); expect(Ui.USER)
        assertEquals(listOf(Ui.ADMIN), savedEmails())
    }

    private fun savedEmails() = Regex("\"email\":\"([^\"]+)\"").findAll(ui.prefs.getString("accounts", null) ?: "").map { it.groupValues[1] }.toList()

    /** SW-3: "Entfernen" drops a saved account from the device and revokes its session. */
    @Test fun removeSavedAccount() {
        val rt = refreshFor(Ui.TOTP)
        ui.prefs.edit().putString("accounts", """[{"id":"${user(Ui.TOTP).id}","email":"${Ui.TOTP}","refreshToken":"$rt"}]""").commit()
        open(Ui.USER); expect(Ui.TOTP)
        ui.tap("Entfernen")
        until("Konto entfernt") { !ui.has(Ui.TOTP) && st.refreshTokens.getValue(rt).revoked }
        assertNull(ui.prefs.getString("accounts", null))
    }

    /** SW-4: change the own switch PIN, then remove it. */
    @Test fun switchPin() {
        open(Ui.USER); expect("Für dein Konto ist eine PIN gesetzt.")
        ui.type("PIN", "1357"); ui.tap("Ändern")
        until("PIN geändert") { user(Ui.USER).switchPin == "1357" }
        ui.tap("Entfernen"); expect("Für dein Konto ist keine PIN gesetzt.")
        assertNull(user(Ui.USER).switchPin)
    }

    /** SW-1/SW-2 rule: parking puts the current account first, replaces its old entry and keeps at most 6. */
    @Test fun savedAccountsKeepSixCurrentFirst() {
        val app = AppState(object : KeyValueStore {
            val m = HashMap<String, String>()
            override fun get(key: String) = m[key]
            override fun set(key: String, value: String?) { if (value == null) m.remove(key) else m[key] = value }
        })
        app.savedAccounts = (1..6).map { SavedAccount("u$it", "u$it@x", refreshToken = "r$it") }
        app.me = Me("u0", "u0@x"); app.store["refresh_token"] = "r0"; app.parkCurrent()
        assertEquals(listOf("u0", "u1", "u2", "u3", "u4", "u5"), app.savedAccounts.map { it.id })
        app.me = Me("u3", "u3@x"); app.store["refresh_token"] = "r3b"; app.parkCurrent()
        assertEquals(listOf("u3", "u0", "u1", "u2", "u4", "u5"), app.savedAccounts.map { it.id })
        assertEquals("r3b", app.savedAccounts.first().refreshToken)
    }
}
