package de.beltevia.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.Candidate
import de.beltevia.media.stub.PlaybackSession
import de.beltevia.media.stub.Store
import de.beltevia.media.stub.StreamSession
import de.beltevia.media.ui.AdminMailSendJob
import de.beltevia.media.ui.AdminSegmentsCopyRowAction
import de.beltevia.media.ui.DetectLibraryPostBlock
import de.beltevia.media.ui.DetectPostBlock
import de.beltevia.media.ui.SegmentRow
import de.beltevia.media.ui.SegEpisode
import de.beltevia.media.ui.identifyDialogSearch
import de.beltevia.media.ui.overwriteMarkers
import de.beltevia.media.ui.saveUserChanges
import de.beltevia.media.ui.ti
import de.beltevia.media.ui.toRow
import io.ktor.http.HttpMethod
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The admin area (§13 ADM-*) against the stand-in server, and the rules it rests on. */
@Config(qualifiers = "w400dp-h1400dp")
class AdminTest : AppTest() {
    /**
     * This is a getter, so each use reads `server.store` again rather than keeping one captured
     * reference.
     */
    private val st get() = server.store

    /**
     * Runs the block with the store as receiver while holding the store's monitor. Test-side reads
     * and writes are then serialized with each other and with any other code that locks the same
     * object.
     */
    private fun <T> s(block: Store.() -> T): T = synchronized(st) { st.block() }

    /** Signs in as the admin and opens Profil → Admin-Bereich, then the admin tab [section]. */
    private fun admin(section: String? = null) {
        // Each step waits for a label before the next tap, so `section` is tapped only once the
        // admin tab row is on screen.
        ui.launchAs(Ui.ADMIN)
        expect("Profil", 25)
        ui.tap("Profil"); expect("Admin-Bereich")
        ui.tap("Admin-Bereich"); expect("+ Neue Bibliothek")
        if (section != null) ui.tap(section)
    }

    /**
     * Text nodes usually carry no click action themselves, so this walks up the parents to the
     * first node that has one. It returns null if no ancestor has one.
     */
    private fun SemanticsNode.clickable(): SemanticsNode? {
        var cur: SemanticsNode? = this
        while (cur != null) { if (cur.config.getOrNull(SemanticsActions.OnClick) != null) return cur; cur = cur.parent }
        return null
    }

    /**
     * Compares each text value of the node exactly, so a label containing the text as part of a
     * longer string does not count. A node without a Text property is false.
     */
    private fun shows(n: SemanticsNode, text: String) =
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    /** Taps the [n]th (from 0) clickable showing exactly [text]. */
    private fun tapNth(text: String, n: Int) {
        // `distinct` counts a clickable only once when several of its descendant texts match. `n`
        // therefore counts clickables in node order. For example, with a page button and a dialog
        // button both labelled "Löschen", n = 1 taps the second.
        val hits = ui.nodes().filter { shows(it, text) }.mapNotNull { it.clickable() }.distinct()
        // The failure message lists every text on screen, which helps when a label is missing or
        // appears too few times.
        assertTrue("$text #$n: ${ui.texts()}", hits.size > n)
        // Invokes the semantics click action directly instead of sending a touch. The `!!` fails
        // if the action has no lambda.
        hits[n].config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the UI idle after the tap so the next lookup sees the result.
        ui.idle(300)
    }

    /** Taps the first clickable showing exactly [text] that comes after the text [anchor] on screen. */
    private fun tapAfter(anchor: String, text: String) {
        val all = ui.nodes()
        // Unlike `shows`, the anchor matches as a substring of any text value.
        val from = all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { anchor in it.text } == true }
        assertTrue("$anchor: ${ui.texts()}", from >= 0)
        // `drop(from)` keeps the anchor node itself, so the anchor could match if it also shows
        // `text` exactly. `first` throws if nothing after the anchor matches, and `!!` fails if
        // the match has no clickable ancestor.
        val hit = all.drop(from).first { shows(it, text) }.clickable()!!
        hit.config[SemanticsActions.OnClick].action!!.invoke()
        ui.idle(300)
    }

    /**
     * Checks only the first node showing `text`. It counts as enabled when its clickable ancestor
     * has no Disabled property.
     */
    private fun enabled(text: String) =
        ui.nodes().first { shows(it, text) }.clickable()!!.config.getOrNull(SemanticsProperties.Disabled) == null

    /**
     * Fails with a null-pointer error if no user has that e-mail.
     */
    private fun user(email: String) = s { userByEmail(email)!! }

    // ---- Who sees the admin area ----------------------------------------------------------------------

    /** Admin screens are hidden from normal users: their Profil shows no "Admin-Bereich" (admins': see [admin]). */
    @Test fun adminAreaHiddenFromUsers() {
        ui.launchAs(Ui.USER)
        expect("Profil", 25)
        // Waiting for the user's e-mail and then for "Vorschläge" makes sure Profil has finished
        // loading. Otherwise the absence check below could pass on a screen that has not rendered
        // yet.
        ui.tap("Profil"); expect(Ui.USER)
        expect("Vorschläge")
        // `has` is checked once with no waiting, which is why the expects above must come first.
        assertFalse(ui.has("Admin-Bereich"))
    }

    // ---- Aktivität ----------------------------------------------------------------------------------

    private fun playing(playId: String = "p-1", videoId: String = "v-winter") = s {
        val u = userByEmail(Ui.USER)!!
        // Assigning by id replaces any earlier session with the same id, so calling this twice
        // does not add a second row.
        playbacks[playId] = PlaybackSession(playId, u.id, videoId, now()).apply {
            // Position 120 of 5400 with a direct mode: a session in progress, not a finished one.
            position = 120.0; duration = 5400.0; mode = "direct"
        }
    }

    /** ADM-ACT-1: server status, a running session, an orphan transcode ("Beenden") and the last 24 h. */
    @Test fun activityOverview() {
        s {
            val u = userByEmail(Ui.USER)!!
            // Started 600_000 before now() and ended 500_000 before it. The screen lists this
            // entry under the last-24-h heading that `expect` checks below.
            playbacks["p-old"] = PlaybackSession("p-old", u.id, "v-glas", now() - 600_000).apply {
                lastSeen = now() - 500_000; endedAt = now() - 500_000; endReason = "Beendet"
            }
            // A stream session with no playback pointing at it. The screen shows it under
            // "Umwandlungen ohne Player" with the "Beenden" action.
            streams["sid-1"] = StreamSession("sid-1", u.id, "v-hamburg", "hls", 0.0, 5400.0, "720p", "720p",
                3_000_000, 0, null, false, now(), now() + 3_600_000)
        }
        admin("Aktivität")
        expect("Server"); expect("CPUs"); expect("Umwandlungen")
        // No playback is running yet, so the running-sessions part shows its empty text.
        expect("Gerade schaut niemand.")
        expect("Umwandlungen ohne Player"); expect("Sturm über Hamburg")
        expect("Zuletzt beendet (24 h)"); expect("Die gläserne Stadt · ${Ui.USER} · Beendet")
        ui.tap("Beenden")
        // Ending the orphan must remove it from the store's streams, not just hide it on screen.
        check("Umwandlung beendet") { streams.isEmpty() }
        // Added after the screen has loaded, so it only shows up once the screen loads again.
        playing()
        // Idles 5_500 before looking for the new session.
        ui.idle(5_500)
        expect("Der lange Winter"); expect("Pausieren")
    }

    /** ADM-ACT-2: pause, message and stop a running session; the command waits in its next heartbeat answer. */
    @Test fun activityCommands() {
        playing()
        admin("Aktivität")
        expect("Der lange Winter")
        ui.tap("Pausieren")
        // The tap only queues a command on the session, here with action "pause". The check reads
        // that pending command from the store.
        check("Pause gesendet") { playbacks["p-1"]!!.command?.get("action")?.jsonPrimitive?.content == "pause" }
        ui.type("Nachricht an die Zuschauer", "Gleich ist Schluss")
        ui.tap("Nachricht")
        // A message command carries both the action and the typed text, and it replaces the
        // earlier pause command on the same session.
        check("Nachricht gesendet") {
            val c = playbacks["p-1"]!!.command
            c?.get("action")?.jsonPrimitive?.content == "message" && c["message"]?.jsonPrimitive?.content == "Gleich ist Schluss"
        }
        ui.tap("Stoppen")
        // Stop overwrites the pending command once more, so only the last command waits on the
        // session.
        check("Stopp gesendet") { playbacks["p-1"]!!.command?.get("action")?.jsonPrimitive?.content == "stop" }
    }

    /** ADM-JOB-1: cancel the running detection job, then clear the rest of its queue. */
    @Test fun cancelJobAndClearQueue() {
        // Twenty jobs with empty bodies, so the segments lane still has waiting entries when the
        // screen opens.
        s { repeat(20) { enqueue("segments", "Erkennung: Test $it") {} } }
        // A local helper that reads the current queue length under the store lock.
        fun queued() = s { lanes.first { it.key == "segments" }.queue.size }
        admin("Intro & Abspann")
        expect("wartend")
        // Taken after "wartend" is visible, so the count reflects the state the screen shows.
        val before = queued()
        ui.tap("Abbrechen")
        // Only requires the queue to shrink. An exact count would depend on how far the lane has
        // got.
        check("Job abgebrochen") { lanes.first { it.key == "segments" }.queue.size < before }
        ui.tap("+ Warteschlange leeren")
        // Clearing the rest must leave the queue empty.
        check("Warteschlange leer") { lanes.first { it.key == "segments" }.queue.isEmpty() }
    }

    // ---- Bibliotheken --------------------------------------------------------------------------------

    /** ADM-LIB-1: create, edit and delete a library, then scan all. */
    @Test fun libraries() {
        admin()
        // The second row shows how a library without a path, with genres and with one hand-added
        // item is summed up in a single line.
        expect("Filme · /medien/filme"); expect("Filme · ohne Pfad · Genres: Animation, Family · 1 von Hand")
        ui.tap("+ Neue Bibliothek"); expect("Pfad (leer = ohne Pfad)")
        ui.type("Name", "Dokus"); ui.type("Pfad", "/medien/dokus"); ui.type("Genres", "Documentary, History")
        // Takes the first clickable labelled exactly "Serien". The mediaType assertion below shows
        // that this chose the series type.
        tapNth("Serien", 0)
        ui.tap("Speichern")
        // The genre text is split at commas and trimmed: "Documentary, History" becomes
        // ["Documentary", "History"].
        expect("Serien · /medien/dokus · Genres: Documentary, History")
        val dokus = s { libraries.first { it.name == "Dokus" } }
        assertEquals("series", dokus.mediaType)
        assertEquals(listOf("Documentary", "History"), dokus.genres)
        // Opening an existing library shows the delete button, which the create form does not.
        ui.tap("Kinderfilme"); expect("Bibliothek löschen")
        ui.type("Name", "Kinder"); ui.tap("Speichern")
        check("umbenannt") { libraries.any { it.name == "Kinder" } }
        // Deleting first shows a confirmation naming the library, and nothing is removed until
        // "Löschen" is tapped.
        ui.tap("Dokus"); ui.tap("Bibliothek löschen"); expect("„Dokus“ wird gelöscht.")
        ui.tap("Löschen")
        check("gelöscht") { libraries.none { it.name == "Dokus" } }
        ui.tap("Jetzt scannen"); expect("Scan gestartet.")
        // Waiting jobs plus finished ones are counted, so a fast lane that has already run some
        // scans still passes. The total must reach one scan per remaining library.
        check("Scans in der Warteschlange") { lanes.first { it.key == "scan" }.let { it.queue.size + it.done } >= libraries.size }
    }

    /** ADM-LIB-2: add a genre and delete one after confirming. */
    @Test fun genres() {
        admin()
        // Takes the first clickable with exactly "Genres". Library rows contain "Genres:" only as
        // part of a longer text, so they never match.
        tapNth("Genres", 0); expect("Neues Genre")
        ui.type("Neues Genre", "Western"); ui.tap("Anlegen")
        check("angelegt") { genres.any { it.name == "Western" } }
        // A second create with the same name is refused with a message, not stored twice.
        ui.type("Neues Genre", "Western"); ui.tap("Anlegen"); expect("gibt es schon")
        // The first "Löschen" opens the confirmation for the first genre in the list.
        tapNth("Löschen", 0); expect("„Abenteuer“ wird gelöscht.")
        // Tapping the first "Löschen" again confirms, as the check on the store shows.
        tapNth("Löschen", 0)
        check("gelöscht") { genres.none { it.name == "Abenteuer" } }
    }

    // ---- Einstellungen --------------------------------------------------------------------------------

    /** ADM-SET-1: source order, scan interval and SMTP; the masked password is not sent back. */
    @Test fun settings() {
        // The stored SMTP password is read before saving, so the check can prove the masked form
        // value was not written back.
        val pw = s { settings.smtp.password }
        admin("Einstellungen")
        expect("Reihenfolge der Quellen (tmdb, omdb)")
        ui.type("Reihenfolge", "omdb, tmdb")
        // An emptied interval is saved as null, not as 0 or as an error.
        ui.type("Scan-Intervall", "")
        ui.type("Server", "smtp.example.org")
        ui.tap("Speichern"); expect("Gespeichert.")
        // The source order is parsed from "omdb, tmdb" into a two-entry list in the typed order.
        check("gespeichert") {
            settings.movieMetadataPriority == listOf("omdb", "tmdb") && settings.scanIntervalMinutes == null &&
                settings.smtp.host == "smtp.example.org" && settings.smtp.password == pw
        }
    }

    // ---- Nutzer ---------------------------------------------------------------------------------------

    /** ADM-USR-1: one row per user with role, lock, 2FA, libraries and password deadline. */
    @Test fun usersList() {
        admin("Nutzer")
        // Each row joins the display name and e-mail with " · "; the next lines show the role and
        // status line under it.
        expect("Admina · admin@beltevia.local")
        // Role, 2FA state and library scope are joined the same way. A user with no library list
        // reads "alle Bibliotheken".
        expect("Admin · 2FA offen · alle Bibliotheken")
        expect("Nutzer · gesperrt · 2FA offen · alle Bibliotheken")
        // A user limited to libraries shows their count, and a password deadline appears only when
        // one is set.
        expect("Nutzer · 2FA eingerichtet · 2 Bibliotheken · Passwort bis 2027-01-31")
    }

    /** ADM-USR-2: a new user with e-mail, first name, start password and admin flag. */
    @Test fun createUser() {
        admin("Nutzer")
        ui.tap("+ Neuer Nutzer"); expect("Startpasswort")
        ui.type("E-Mail", "ben@beltevia.local"); ui.type("Vorname", "Ben"); ui.type("Startpasswort", "Geheim-Passwort1!")
        // The admin switch is left off, so the new user must not be an admin.
        ui.tap("Anlegen")
        expect("ben@beltevia.local angelegt.")
        val u = s { userByEmail("ben@beltevia.local") }!!
        assertEquals("Ben", u.firstName)
        assertFalse(u.isAdmin)
    }

    /** ADM-USR-3: edit display name, theme and libraries; the row shows the change. */
    @Test fun editUser() {
        admin("Nutzer")
        // The row label is display name and e-mail joined with " · ", which is why the test types
        // the name part as well.
        ui.tap("Nora · ${Ui.USER}"); expect("Farbdesign")
        expect("Gesehen")
        ui.type("Anzeigename", "Nora B.")
        // The German label "Grün" is stored as the theme key "gruen".
        ui.tap("Grün")
        // Anchored to the library picker's heading so that the tap hits the picker entry and not
        // an earlier text showing the same library name.
        tapAfter("Bibliotheken (keine gewählt = alle)", "Kinderfilme")
        ui.tap("Speichern")
        expect("${Ui.USER} gespeichert.")
        val u = user(Ui.USER)
        assertEquals("Nora B.", u.displayName)
        assertEquals("gruen", u.theme)
        // Picking one library replaces "all" with exactly that library's id.
        assertEquals(listOf("lib-kinder"), u.libraryIds)
        // After saving, the list row shows the new display name.
        expect("Nora B. · ${Ui.USER}")
    }

    /** ADM-USR-4: reset a user's two-factor login; the next sign-in sets it up again. */
    @Test fun resetTwoFactor() {
        // Precondition: this user has 2FA set up, so the reset has something to clear.
        assertTrue(s { userByEmail(Ui.TOTP)!!.totpSecret != null })
        admin("Nutzer")
        ui.tap(Ui.TOTP); expect("2FA zurücksetzen")
        ui.tap("2FA zurücksetzen")
        expect("2FA von ${Ui.TOTP} zurückgesetzt.")
        // The reset clears the stored secret instead of just flagging it.
        assertNull(user(Ui.TOTP).totpSecret)
    }

    /** ADM-USR-5: delete a user after confirming. */
    @Test fun deleteUser() {
        admin("Nutzer")
        ui.tap("neu@beltevia.local"); expect("2FA zurücksetzen")
        // The first "Löschen" on the user's page opens the confirmation.
        tapNth("Löschen", 0); expect("neu@beltevia.local wird gelöscht.")
        // Tapping the first match again confirms the deletion.
        tapNth("Löschen", 0)
        expect("neu@beltevia.local gelöscht.")
        assertNull(s { userByEmail("neu@beltevia.local") })
    }

    /** ADM-MAIL-1: a system mail to all users, then to one chosen user. */
    @Test fun systemMail() {
        admin("Nutzer")
        ui.tap("Systemmail senden"); expect("An alle Nutzer")
        ui.type("Betreff", "Wartung"); ui.type("Text", "Heute Abend ist der Server kurz weg.")
        ui.tap("Senden")
        // Counted after sending. The send must reach every active user and only those, one mail
        // each.
        val active = s { users.count { it.isActive } }
        expect("Gesendet an $active Nutzer.")
        assertEquals(active, server.outbox.count { it.subject.contains("Wartung") })
        // Tapping the recipient label leaves "all users" and opens the choice of single users.
        ui.tap("An alle Nutzer")
        ui.tap("Nora · ${Ui.USER}")
        ui.type("Betreff", "Nur für dich")
        ui.tap("Senden")
        expect("Gesendet an 1 Nutzer.")
        // Only one mail with the new subject exists, and it goes to the chosen user.
        assertEquals(listOf(Ui.USER), server.outbox.filter { it.subject.contains("Nur für dich") }.map { it.to })
    }

    // ---- Metadaten --------------------------------------------------------------------------------------

    private fun metadata(query: String, open: String) {
        // Opens the metadata tab, searches, waits for the result to show `open`, and then taps it.
        admin("Metadaten")
        expect("Titel oder Ordner suchen")
        ui.type("Titel oder Ordner", query)
        expect(open)
        ui.tap(open)
    }

    /** ADM-META-1: search films, episodes and series; nothing found. */
    @Test fun metadataSearch() {
        admin("Metadaten")
        // Typing replaces the query, and results for series, episodes and films appear with their
        // type first.
        ui.type("Titel oder Ordner", "Leucht")
        expect("Serie · 2022 · 2 Staffeln, 6 Folgen · Serien · TheTVDB 400101")
        expect("Folge · Die Leuchtturmwärter · S1 E1 · Serien")
        ui.type("Titel oder Ordner", "Mond")
        expect("Film · 2024 · Filme")
        // A query without matches shows the empty text rather than an empty list.
        ui.type("Titel oder Ordner", "gibt es nicht")
        expect("Nichts gefunden.")
    }

    /** ADM-META-2: edit a film's metadata, lock it and put it in the waiting queue. */
    @Test fun editVideo() {
        metadata("Mond", "Mondlicht")
        expect("Originaltitel")
        ui.type("Originaltitel", "Moonlight")
        // Both switches are toggled from their loaded state. The test relies on the film starting
        // unlocked and active.
        ui.tap("Metadaten gesperrt (Scans überschreiben nichts)")
        ui.tap("Aktiv (sonst Warteschleife)")
        ui.tap("Speichern"); expect("Gespeichert.")
        val v = s { video("v-mond")!! }
        assertEquals("Moonlight", v.originalTitle)
        assertTrue(v.metadataLocked)
        // Turning off "Aktiv" puts the film in the waiting state "pending".
        assertEquals("pending", v.status)
    }

    /** ADM-META-3: identify a film by title and year and take a candidate. */
    @Test fun identifyFilm() {
        metadata("Mond", "Mondlicht")
        ui.tap("Identifizieren"); expect("IMDb- oder TMDB-ID")
        // No ID is typed, so the search runs on the prefilled title and year, following the rule
        // tested in identifySearchParsing.
        ui.tap("Suchen")
        expect("Mondlicht (2024)")
        ui.tap("Mondlicht (2024)")
        expect("Übernommen: Mondlicht")
        // Taking a candidate stores its TMDB id on the film.
        assertTrue(s { videos.first { it.title == "Mondlicht" }.tmdbId } != null)
    }

    /** ADM-META-4: fetch a series again from TheTVDB, then identify it. */
    @Test fun identifySeries() {
        metadata("Leucht", "Die Leuchtturmwärter")
        expect("TheTVDB 400101")
        // Fetching the series again from TheTVDB must report success before identification begins.
        ui.tap("Neu von TheTVDB holen"); expect("Neu geholt.")
        ui.tap("Identifizieren"); expect("TheTVDB-ID")
        // A number typed for a series searches by TheTVDB id.
        ui.type("TheTVDB-ID", "400101")
        ui.tap("Suchen"); expect("Die Leuchtturmwärter (2022)")
        ui.tap("Die Leuchtturmwärter (2022)")
        expect("Übernommen: Die Leuchtturmwärter")
        assertEquals(400101, s { series.first { it.title == "Die Leuchtturmwärter" }.tvdbId })
    }

    /** ADM-META-5: image candidates per type with counts; picking one sets it. */
    @Test fun chooseArtwork() {
        metadata("Mond", "Mondlicht")
        // Each image type label carries its candidate count in brackets.
        ui.tap("Bilder")
        expect("Poster (3)"); expect("Hintergrund (3)")
        ui.tap("Hintergrund (3)")
        val before = s { videos.first { it.title == "Mondlicht" }.backdropUrl }
        // Picking a candidate by its source and language label sets it as the backdrop straight
        // away.
        ui.tap("fanart · en")
        expect("Hintergrund übernommen.")
        val after = s { videos.first { it.title == "Mondlicht" }.backdropUrl }
        // The URL must change, must not be null and must point at a backdrop candidate. Before and
        // after values go into the failure message.
        assertTrue("$before → $after", after != null && after != before && "backdrop" in after)
    }

    /** ADM-META-6: delete a film with its files after the preview. */
    @Test fun deleteVideo() {
        metadata("Mond", "Mondlicht")
        // The first "Löschen" opens the preview, which shows the folder that would be removed.
        tapNth("Löschen", 0)
        expect("„Mondlicht“ löschen?"); expect("Ordner: /medien/filme/Mondlicht (2024)")
        // Opting in also deletes the files on disk, not only the catalogue entry.
        ui.tap("Dateien auch von der Festplatte löschen")
        // Index 1 is used because the page's own button is still clickable while the dialog is
        // open.
        tapNth("Löschen", 1)
        check("gelöscht") { videos.none { it.title == "Mondlicht" } }
        // After deleting, the screen goes back to the search.
        expect("Titel oder Ordner suchen")
    }

    /** ADM-META-7: edit a series: title fields, a genre and the lock. */
    @Test fun editSeries() {
        metadata("Leucht", "Die Leuchtturmwärter")
        expect("Genres")
        ui.type("Originaltitel", "The Keepers")
        ui.tap("Krimi")
        ui.tap("Metadaten gesperrt (Scans überschreiben nichts)")
        // The season editors further down have their own "Speichern", so the first one is the
        // series form's.
        tapNth("Speichern", 0)
        expect("Gespeichert.")
        val sr = s { series.first { it.title == "Die Leuchtturmwärter" } }
        assertEquals("The Keepers", sr.originalTitle)
        assertTrue(sr.metadataLocked)
        // Series genres are stored as ids. The id is mapped back to its name inside the lock,
        // because the `genres` lookup reads the store.
        assertTrue(s { sr.genres.any { id -> genres.first { it.id == id }.name == "Krimi" } })
    }

    /** ADM-META-8: a season's name, description and year. */
    @Test fun editSeason() {
        metadata("Leucht", "Die Leuchtturmwärter")
        // Scrolls so that the season 1 editor is composed and its fields can be found.
        ui.scroll("Staffel 1")
        ui.type("Name", "Der Anfang")
        // Anchored to the season heading, so the series form's "Speichern" above it is skipped.
        tapAfter("Staffel 1", "Speichern")
        expect("Staffel gespeichert.")
        // The season is found by series id and number, and the name is saved on that season.
        assertEquals("Der Anfang", s { seasons.first { it.seriesId == "s-leucht" && it.number == 1 }.name })
    }

    /** ADM-META-9: a series' episodes by season; an episode opens its editor. */
    @Test fun seriesEpisodes() {
        metadata("Leucht", "Die Leuchtturmwärter")
        ui.tap("Folgen")
        expect("Staffel 2"); expect("Das Logbuch")
        // Tapping an episode title in the list opens an editor, which the following expects check.
        ui.tap("Nebelhorn")
        expect("Serie bearbeiten"); expect("Originaltitel")
        expect("Die Leuchtturmwärter")
    }

    // ---- Intro & Abspann --------------------------------------------------------------------------------

    /** ADM-SEG-1: coverage per series, search, detection per library and opening a series. */
    @Test fun segmentsOverview() {
        admin("Intro & Abspann")
        // The title shows a warning count, and the line below sums up intro coverage and unchecked
        // episodes for the library.
        expect("Die Leuchtturmwärter  ⚠ 1"); expect("Serien · 4/6 Intro · 2 ungeprüft")
        ui.type("Serie suchen", "Küste"); expect("Küstenwache Nord")
        // The search filters the list, so a series that does not match disappears instead of
        // moving down.
        assertFalse(ui.has("Die Leuchtturmwärter"))
        ui.type("Serie suchen", "gibt es nicht"); expect("Keine Serie gefunden.")
        ui.tap("Alle neu erkennen")
        expect("Erkennung gestartet.")
        // Waiting plus finished jobs are counted, so the test passes even if the lane has already
        // worked through them.
        check("Erkennung eingereiht") { lanes.first { it.key == "segments" }.let { it.queue.size + it.done } > 0 }
        ui.type("Serie suchen", "Leucht")
        ui.tap("Die Leuchtturmwärter  ⚠ 1")
        expect("Ganze Serie erkennen")
    }

    /** ADM-SEG-2: edit, save one (saved markers lock), copy to the season, save all, unlock and detect one episode. */
    @Test fun segmentsEditor() {
        admin("Intro & Abspann")
        ui.tap("Die Leuchtturmwärter  ⚠ 1")
        expect("E1 Das Licht geht aus")
        // Text is read as seconds, so "12" is stored as 12.0.
        ui.type("Intro von", "12")
        tapNth("Speichern", 0)
        // The per-episode "Speichern" saves only that episode.
        expect("1 Episode(n) gespeichert")
        assertEquals(12.0, s { video("e-l-1-1")!!.introStart })
        // Copies episode 1's current markers to the other episodes of its season, except the
        // locked ones.
        tapNth("Auf Staffel übertragen", 0)
        ui.tap("Alle speichern")
        // Saving all reports the number of rows sent. The third episode's unchanged 30.0 below
        // shows that it was not among them.
        expect("2 Episode(n) gespeichert")
        assertEquals(12.0, s { video("e-l-1-2")!!.introStart })
        // The locked third episode kept its own markers.
        assertEquals(30.0, s { video("e-l-1-3")!!.introStart })
        // Saved markers are locked: no detection for them until unlocked.
        check("gesperrt") { video("e-l-1-1")!!.segmentsLocked }
        // Saved markers are locked, and the episode title gains a lock mark.
        expect("E1 Das Licht geht aus 🔒")
        // Detection is disabled for a locked episode.
        assertFalse(enabled("Erkennen"))
        tapNth("Entsperren", 0)
        check("entsperrt") { !video("e-l-1-1")!!.segmentsLocked }
        tapNth("Erkennen", 0)
        expect("Erkennung gestartet.")
        // A new detection must replace the 12.0 that was saved by hand.
        check("erkannt") { video("e-l-1-1")!!.introStart != 12.0 }
    }

    // ---- Branding and Mails ------------------------------------------------------------------------------

    /** ADM-BRAND-1: upload the login logo through the file picker, then remove it. */
    @Test fun branding() {
        admin("Branding")
        expect("Logo der Anmeldeseite"); expect("nicht gesetzt")
        // A small temp file with a .png name that the picker result will point to.
        val png = File.createTempFile("logo", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }
        tapNth("Bild wählen", 0)
        // Robolectric records the activity that was started for a result. Null here means the
        // picker never opened.
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertTrue("Dateiauswahl geöffnet", started != null)
        // Hands the picker's result back as if the user had picked the file, with RESULT_OK and
        // the file's Uri as data.
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        ui.idle(300)
        expect("Hochgeladen.")
        // The upload is linked to the login logo slot through uploadId.
        check("hochgeladen") { branding.first { it.slot == "login_logo" }.uploadId != null }
        expect("Bild ersetzen")
        ui.tap("Entfernen")
        // Removing clears the link, not just the preview.
        check("entfernt") { branding.first { it.slot == "login_logo" }.uploadId == null }
    }

    /** ADM-MAILTPL-1: change the layout header, save it, and send a test mail. */
    @Test fun mailTemplates() {
        admin()
        // A failed load shows its message instead of loading for ever.
        s { userByEmail(Ui.ADMIN)!!.isAdmin = false }
        ui.tap("Mails"); expect("Nur für Admins.")
        s { userByEmail(Ui.ADMIN)!!.isAdmin = true }
        // Switching tabs and back loads the mail screen again now that the flag is restored.
        ui.tap("Branding"); ui.tap("Mails")
        expect("Layout (Kopf/Fuß)")
        ui.type("Kopfzeile", "Hallo aus dem Kino")
        // Editing the header marks the layout as unsaved until "Speichern" is tapped.
        expect("Ungespeicherte Änderungen")
        ui.tap("Speichern")
        expect("Gespeichert.")
        check("Layout gespeichert") { mailLayout.header == "Hallo aus dem Kino" }
        ui.tap("Testmail an mich")
        expect("Testmail verschickt.")
        // The test mail goes to the signed-in admin.
        assertTrue(server.outbox.any { it.to == Ui.ADMIN })
    }

    // ---- Rules (against a recording server) ------------------------------------------------------------

    private class Recorder : AutoCloseable {
        /**
         * Each entry holds the method, the request URI with its query, and the body text.
         */
        val calls = mutableListOf<Triple<String, String, String>>()
        /**
         * Tests set this before the call they want answered. It stays in place until changed.
         */
        var answer = "{}"
        /**
         * Port 0 lets the system choose a free port on the loopback address.
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                // The handler runs on the server's own thread, so additions are locked against
                // reads from the test.
                synchronized(calls) { calls += Triple(ex.requestMethod, ex.requestURI.toString(), body) }
                val out = answer.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                // The exact body length is sent, so clients read a complete, non-chunked JSON
                // answer.
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            start()
        }
        /**
         * An in-memory key-value store with only the "server" entry, so every API call of this
         * AppState goes to the recorder.
         */
        val app: AppState = AppState(object : KeyValueStore {
            val m = mutableMapOf("server" to "http://127.0.0.1:${http.address.port}")
            override fun get(key: String) = m[key]
            // Setting a key to null removes it, so a later get returns null.
            override fun set(key: String, value: String?) { if (value == null) m.remove(key) else m[key] = value }
        })
        /**
         * Stops at once, without waiting for open exchanges.
         */
        override fun close() = http.stop(0)
    }

    /** ADM-MAIL-1 rule: an answer that can't be read ends the sending with its message instead of staying busy. */
    @Test fun systemMailUnreadableAnswer() = Recorder().use { r ->
        r.answer = "[]"
        // busy starts as true, so the assertion below proves that the job cleared it.
        val result = mutableStateOf(""); val busy = mutableStateOf(true)
        runBlocking {
            AdminMailSendJob(r.app, mutableStateListOf(), mutableStateOf(true), mutableStateOf("Wartung"), mutableStateOf("Text"),
                result, busy).run()
        }
        assertFalse(busy.value)
        assertTrue(result.value.isNotEmpty())
    }

    /** ADM-USR-3 rule: only the fields that differ from the loaded user are sent; libraries only if the set changed. */
    @Test fun onlyChangedUserFieldsAreSent() = Recorder().use { r ->
        val u = AdminUser(id = "u1", email = "a@b.de", displayName = "Anna", theme = "blau", wishMovieLimit = 3,
            libraryIds = listOf("l1", "l2"))
        // The defaults match the loaded user. The libraries are given in reverse order to show
        // that only the set is compared.
        fun save(display: String = "Anna", theme: String = "blau", movie: String = "3", libs: List<String> = listOf("l2", "l1"),
                 password: String = "", active: Boolean = true) = runBlocking {
            saveUserChanges(r.app, u, mutableStateListOf<String>().apply { addAll(libs) }, mutableStateOf(password),
                mutableStateOf(false), mutableStateOf(active), mutableStateOf(display), mutableStateOf(theme),
                mutableStateOf(false), mutableStateOf(true), mutableStateOf(movie), mutableStateOf(""), mutableStateOf(false))
        }
        save()
        // Nothing changed, so no request at all is sent, not even an empty PATCH.
        assertTrue("nichts geändert, nichts gesendet: ${r.calls}", r.calls.isEmpty())
        // A padded name is trimmed to "Anna B." before comparing and sending, and an empty movie
        // limit means no limit.
        save(display = " Anna B. ", movie = "")
        val patch = Json.parseToJsonElement(r.calls.single().third).jsonObject
        assertEquals("PATCH", r.calls.single().first)
        // Only the two changed fields are sent.
        assertEquals(setOf("display_name", "wish_movie_limit"), patch.keys)
        assertEquals("Anna B.", patch["display_name"]!!.jsonPrimitive.content)
        // An empty limit is sent as JSON null, not left out and not sent as 0.
        assertEquals("null", patch["wish_movie_limit"].toString())
        r.calls.clear()
        // A new password, a deactivation and a library set of one change at the same time.
        save(libs = listOf("l1"), password = "Neu-Passwort1!", active = false)
        // User fields go out first as PATCH, then the library set as a separate PUT.
        assertEquals(listOf("PATCH", "PUT"), r.calls.map { it.first })
        assertEquals(setOf("password", "is_active"), Json.parseToJsonElement(r.calls[0].third).jsonObject.keys)
        assertEquals("/api/admin/users/u1/libraries", r.calls[1].second)
        // The PUT carries the whole new set, here ["l1"].
        assertEquals(listOf("l1"), Json.parseToJsonElement(r.calls[1].third).jsonObject["library_ids"]!!.jsonArray.map { it.jsonPrimitive.content })
    }

    /** ADM-META-3/4 rule: "tt…" searches by IMDb id, a number by TMDB (film) or TheTVDB (series) id, else title and year. */
    @Test fun identifySearchParsing() = Recorder().use { r ->
        r.answer = """[{"id": 603, "title": "Matrix", "year": 1999}]"""
        fun search(kind: String, id: String, title: String = "Matrix", year: String = "1999"): Map<String, String> {
            r.calls.clear()
            val results = mutableStateOf<List<Candidate>>(emptyList())
            runBlocking {
                identifyDialogSearch(kind, r.app, mutableStateOf(id), mutableStateOf(title), mutableStateOf(year),
                    results, mutableStateOf<String?>(null))
            }
            assertEquals(listOf(Candidate(603, "Matrix", 1999)), results.value)
            // Keeps only the query string of the one recorded call and decodes it into a map of
            // names to values.
            val q = r.calls.single().second.substringAfter('?')
            return q.split('&').associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        }
        // An ID starting with "tt" is sent as imdb_id, along with title and year.
        assertEquals(mapOf("kind" to "movie", "title" to "Matrix", "year" to "1999", "imdb_id" to "tt0133093"), search("movie", "tt0133093"))
        // A plain number on a film search is sent as tmdb_id.
        assertEquals(mapOf("kind" to "movie", "title" to "Matrix", "year" to "1999", "tmdb_id" to "603"), search("movie", "603"))
        // The same kind of number on a series search is sent as tvdb_id.
        assertEquals(mapOf("kind" to "series", "title" to "Matrix", "year" to "1999", "tvdb_id" to "121361"), search("series", "121361"))
        // Without an ID only kind, title and year are sent.
        assertEquals(mapOf("kind" to "movie", "title" to "Matrix", "year" to "1999"), search("movie", ""))
        // A blank title and a year that is not a number are both dropped, leaving only the kind.
        assertEquals(mapOf("kind" to "movie"), search("movie", "", title = "  ", year = "neunzehn"))
    }

    /**
     * ADM-SEG-2 rules: copying takes an episode's (unsaved) markers to the other episodes of its season except
     * locked ones; saved markers are sent locked; text is read as seconds.
     */
    @Test fun segmentCopyAndLockRules() = Recorder().use { r ->
        val e1 = SegEpisode("e1", "Eins", introStart = 30.0, introEnd = 85.5)
        val e2 = SegEpisode("e2", "Zwei")
        val e3 = SegEpisode("e3", "Drei", introStart = 1.0, locked = true)
        val rows = mutableStateMapOf<String, SegmentRow>()
        // toRow writes 30.0 as "30" and 85.5 as "85.5", and a missing credits value becomes "".
        assertEquals(SegmentRow("30", "85.5", ""), e1.toRow())
        // A credits value that was edited but not saved exists only in the row map.
        rows["e1"] = e1.toRow().copy(creditsStart = "2600")
        // The copy action is invoked directly with the season's episodes, the row map and the
        // source episode.
        AdminSegmentsCopyRowAction(listOf(e1, e2, e3), rows, e1)()
        // The unlocked episode gets an identical row, including the unsaved credits.
        assertEquals(rows["e1"], rows["e2"])
        // The locked episode gets no row, so its markers stay as they were.
        assertNull("gesperrte Folge bleibt", rows["e3"])
        // Text is trimmed and a comma works as the decimal mark: " 12,5 " becomes 12.5.
        assertEquals(12.5, ti(" 12,5 "))
        // Empty text gives null, not 0.
        assertNull(ti(""))
        r.answer = """{"updated": 2, "backup_dir": "/sicherung/1"}"""
        // Sends both rows and returns the parsed answer with the count and the backup folder.
        val saved = runBlocking { overwriteMarkers(r.app, "s1", listOf("e1" to rows["e1"]!!, "e2" to rows["e2"]!!)) }
        assertEquals(2, saved.updated)
        assertEquals("/sicherung/1", saved.backupDir)
        val (method, path, body) = r.calls.single()
        // All episodes of the series go in a single PUT addressed by the series id.
        assertEquals("PUT" to "/api/admin/segments/series/s1", method to path)
        val eps = Json.parseToJsonElement(body).jsonObject["episodes"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("e1", "e2"), eps.map { it["id"]!!.jsonPrimitive.content })
        // Every episode is sent with locked set to true.
        assertTrue(eps.all { it["locked"]!!.jsonPrimitive.content == "true" })
        // The text "2600" is sent as the number 2600.0.
        assertEquals("2600.0", eps[1]["credits_start"]!!.jsonPrimitive.content)
        // An empty recap field is sent as JSON null.
        assertEquals("null", eps[1]["recap_start"].toString())
        // The detection calls' bodies: a missing one goes out as JSON null.
        r.calls.clear()
        runBlocking {
            // Both detection request bodies with a null argument are sent, and the assertion below
            // reads what went out.
            r.app.api.send(HttpMethod.Post, "/api/admin/segments/detect", DetectPostBlock(null))
            r.app.api.send(HttpMethod.Post, "/api/admin/segments/detect", DetectLibraryPostBlock(null))
        }
        // Each call's body goes out as the JSON literal null.
        assertEquals(listOf("null", "null"), r.calls.map { it.third })
    }
}
