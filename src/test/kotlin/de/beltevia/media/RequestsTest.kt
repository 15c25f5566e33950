/*
 * Drives the requests and suggestions screens through Robolectric and Compose semantics, then
 * checks each action's effect in the server's in-memory store; the tests under Rules call the
 * label, quota and grouping helpers directly. Dialogs sit in their own windows, so dialog() finds
 * their semantics root by walking the dialog's view tree, while ui.nodes() serves the main screen.
 * press polls until a clickable with exactly the given text exists, scrolling the main screen
 * between attempts, then invokes its click action and idles. Every read of server.store holds the
 * store's monitor.
 */
package de.beltevia.media

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.beltevia.media.api.Quota
import de.beltevia.media.api.QuotaPart
import de.beltevia.media.api.Wish
import de.beltevia.media.api.statusLabel
import de.beltevia.media.api.what
import de.beltevia.media.ui.allRequestsMatch
import de.beltevia.media.ui.groupWishes
import de.beltevia.media.ui.quotaText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/**
 * The UI tests share one pattern: open a start point with requests, manage or suggestions, act
 * through press, dialogType or ui, then assert on the store or on server.outbox.
 */
class RequestsTest : AppTest() {
    // ---- Dialogs (own windows) and buttons that share a text with a tab ----

    private fun SemanticsNode.own(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * Returns every semantics node of the latest dialog, parents before children, or an empty list
     * when no dialog is showing or it holds no Compose root.
     */
    private fun dialog(): List<SemanticsNode> {
        // The latest dialog stays the latest after it is dismissed, so without the isShowing check
        // the helpers would read a closed window.
        val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        // Depth-first search that tests a view before its children and the children in index
        // order; it returns the first ViewRootForTest, or null if the tree has none.
        fun find(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val out = mutableListOf<SemanticsNode>()
        // Pre-order walk over the unmerged tree, so each text stays on its own node and own() sees
        // it there instead of merged into a parent.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        find(d.window!!.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Substring match: dialogHas("je 7 Tage") is true for a node whose text only contains that
     * phrase, unlike press, which needs an exact match.
     */
    private fun dialogHas(text: String) = dialog().any { n -> n.own().any { text in it } }

    /** Taps the clickable that shows exactly [text] (in the dialog if [inDialog]), skipping tabs; scrolls to it. */
    private fun press(text: String, inDialog: Boolean = false) {
        // Stays null until an attempt finds a target; every attempt rereads the nodes because
        // scrolling and idling change the tree.
        var hit: SemanticsNode? = null
        // At most 30 attempts, each followed by ui.idle(200), before the lookup fails.
        for (i in 0 until 30) {
            val all = if (inDialog) dialog() else ui.nodes()
            // Each node whose own text equals text climbs to its nearest ancestor with OnClick; if
            // that ancestor is a tab, the match is dropped and the next node is tried. For
            // example, "Anfragen" on a title page matches both the tab and the button, and only
            // the button is hit.
            hit = all.filter { n -> n.own().any { it == text } }.firstNotNullOfOrNull { n ->
                generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
                    ?.takeIf { it.config.getOrNull(SemanticsProperties.Role) != Role.Tab }
            }
            if (hit != null) break
            // Outside dialogs, every scrollable container moves by 300 so that items further down
            // get composed; dialogs are never scrolled.
            if (!inDialog) all.filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f) }
            ui.idle(200)
        }
        // The failure lists the current screen texts, so a wrong label shows what was actually
        // there.
        val h = hit ?: error("kein Knopf: $text\n${ui.texts()}")
        // Calls the click action directly rather than sending a touch, then idles so the click's
        // effects settle before the caller goes on.
        h.config[SemanticsActions.OnClick].action!!.invoke()
        ui.idle(500)
    }

    /**
     * Picks the first editable dialog node whose own text, or a direct child's text, contains
     * label, because a field's label can sit on a child node; first() throws if none matches.
     */
    private fun dialogType(label: String, text: String) {
        val f = dialog().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .first { f -> (f.own() + f.children.flatMap { it.own() }).any { label in it } }
        // SetText replaces the whole field content, not appends to it.
        f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ui.idle(300)
    }

    /**
     * Both lookups return null when the id is gone, which the delete and withdraw tests assert.
     */
    private fun wish(id: String) = synchronized(server.store) { server.store.wishes.firstOrNull { it.id == id } }
    private fun suggestion(id: String) = synchronized(server.store) { server.store.suggestions.firstOrNull { it.id == id } }

    /**
     * Waits with the longer limit of 25 for the home screen before it taps the Anfragen tab.
     */
    private fun requests(who: String = Ui.USER) {
        ui.launchAs(who)
        expect("Weiterschauen", 25)
        ui.tap("Anfragen")
        expect("Meine Anfragen")
    }

    private fun manage(tab: String? = null) {
        requests(Ui.ADMIN)
        // press rather than ui.tap, so the Verwalten button is scrolled into reach first.
        press("Verwalten")
        expect("Jetzt prüfen")
        // The tab is optional; "Jetzt prüfen" has already shown that the management screen is
        // loaded.
        if (tab != null) { ui.tap(tab); ui.idle(500) }
    }

    private fun suggestions(who: String = Ui.USER) {
        ui.launchAs(who)
        expect("Weiterschauen", 25)
        ui.tap("Profil")
        // The entry may lie below the visible part of Profil, so it is scrolled to before the tap.
        ui.scroll("💡 Vorschläge")
        ui.tap("💡 Vorschläge")
        expect("Neuen Vorschlag machen")
    }

    private fun openTitle(query: String, title: String) {
        ui.type("Film oder Serie suchen", query)
        expect(title)
        ui.tap(title)
        // "Zurück" appears only on deeper levels, so it confirms that the title page opened.
        expect("Zurück")
    }

    // ---- Jobs ----

    /** REQ-1: search, browse series, and a curated list on the Anfragen tab. */
    @Test fun discoverTitles() {
        requests()
        press("Demnächst")
        expect("Die letzte Fähre")
        ui.back()
        press("Serien")
        expect("Alle Genres")
        expect("Neonstadt")
        ui.tap("Alle Genres")
        ui.tap("Krimi")
        expect("Küstenwache Nord")
        // The Krimi genre filter must hide series of other genres.
        assertFalse(ui.has("Neonstadt"))
        ui.back()
        ui.type("Film oder Serie suchen", "nordw")
        expect("Nordwind")
    }

    /** REQ-2: a requestable title in the library: its page with seasons and the way into the library. */
    @Test fun titlePage() {
        requests()
        openTitle("Küstenwache", "Küstenwache Nord")
        ui.scroll("Verbesserung anfragen")
        ui.scroll("Folgen")
    }

    /** REQ-3: request a film with a note; the dialog shows the quota. */
    @Test fun requestFilm() {
        requests()
        openTitle("Nordw", "Nordwind")
        // Opens the request dialog; the tab of the same name is skipped by press.
        press("Anfragen")
        assertTrue(ShadowDialog.getLatestDialog() != null)
        // The quota text arrives after the dialog opens, so this waits up to 50 short idles for
        // it.
        repeat(50) { if (!dialogHas("je 7 Tage")) ui.idle(100) }
        // On failure the message dumps all dialog texts; the format matches what quotaTexts checks
        // for quotaText.
        assertTrue(dialog().flatMap { it.own() }.toString(), dialogHas("Filme 1/5 · Serien 0/2 je 7 Tage"))
        dialogType("Anmerkung", "Bitte mit Untertiteln")
        // inDialog targets the dialog's own Anfragen button, not the one on the page behind it.
        press("Anfragen", inDialog = true)
        expect("Anfrage gestellt.")
        // single() also fails if the request was stored twice.
        val w = synchronized(server.store) { server.store.wishes.single { it.tmdbId == 800110 } }
        assertEquals("Bitte mit Untertiteln", w.note)
        assertEquals("u-nutzer", w.userId)
    }

    /** REQ-3: an admin requests a film for another user. */
    @Test fun requestForAnotherUser() {
        requests(Ui.ADMIN)
        openTitle("Nordw", "Nordwind")
        press("Anfragen")
        ui.tap("Für: mich selbst")
        ui.tap(Ui.USER)
        press("Anfragen", inDialog = true)
        expect("Für nutzer@beltevia.local angefragt")
        assertEquals("u-nutzer", synchronized(server.store) { server.store.wishes.single { it.tmdbId == 800110 }.userId })
    }

    /** REQ-4: Meine Anfragen, grouped per title; withdraw the open improvement request. */
    @Test fun withdrawMyRequest() {
        requests()
        press("Meine Anfragen")
        expect("Verbesserung: Deutsche Untertitel")
        // The first press hits the row's button; the second confirms in the dialog.
        press("Zurückziehen")
        press("Zurückziehen", inDialog = true)
        ui.idle(500)
        assertEquals(null, wish("wunsch-5"))
        // Only the improvement request goes; wunsch-1 must stay.
        assertTrue(wish("wunsch-1") != null)
    }

    /** REQ-5: cancel and renew the automatic requests for future seasons. */
    @Test fun futureSeasons() {
        requests()
        press("Meine Anfragen")
        ui.scroll("Künftige Staffeln nicht mehr anfragen")
        press("Künftige Staffeln nicht mehr anfragen")
        ui.idle(500)
        // !! fails the test if the wish vanished instead of being changed.
        assertFalse(wish("wunsch-2")!!.futureSeasons)
        ui.scroll("Künftige Staffeln automatisch anfragen")
        press("Künftige Staffeln automatisch anfragen")
        ui.idle(500)
        assertTrue(wish("wunsch-2")!!.futureSeasons)
    }

    /** REQ-6: Alle Anfragen with the status filter and the search. */
    @Test fun allRequests() {
        requests()
        press("Alle Anfragen")
        expect("Das Haus am See")
        // The status filter chip; "Alle" later clears it before the search.
        press("abgelehnt")
        expect("Schattenjagd")
        assertFalse(ui.has("Das Haus am See"))
        press("Alle")
        ui.type("Titel oder E-Mail", "Leucht")
        expect("Die Leuchtturmwärter")
        assertFalse(ui.has("Schattenjagd"))
    }

    /** REQADM-1: accept an open request with a note to the user. */
    @Test fun decide() {
        requests(Ui.ADMIN)
        press("Alle Anfragen")
        // Waiting for the button first matters, because press takes the first match in node order
        // and the assertions expect that to be wunsch-5.
        expect("Annehmen")
        press("Annehmen")
        dialogType("Hinweis", "Kommt bald")
        press("Annehmen", inDialog = true)
        ui.idle(500)
        val w = wish("wunsch-5")!!
        assertEquals("approved", w.status)
        assertEquals("Kommt bald", w.decisionNote)
    }

    /** REQADM-2: Verwalten → Anfragen: delete a request group. */
    @Test fun manageDelete() {
        manage()
        expect("Sturm über Hamburg")
        // As in decide, the first Löschen in node order has to belong to wunsch-5's group.
        press("Löschen")
        press("Löschen", inDialog = true)
        ui.idle(500)
        assertEquals(null, wish("wunsch-5"))
    }

    /** REQADM-3: "Jetzt prüfen" asks for the newly aired season of a subscription. */
    @Test fun checkNow() {
        manage()
        press("Jetzt prüfen")
        expect("Erledigt: 0 erfüllt, 2 neue Staffeln.")
        // Both auto-created wishes must ask for exactly season 3, one for each subscription with a
        // newly aired season.
        assertEquals(setOf(810101, 810103), synchronized(server.store) { server.store.wishes.filter { it.autoCreated && it.seasons == listOf(3) }.map { it.tmdbId }.toSet() })
    }

    /** REQADM-4: save the default limits; the per-user rows. */
    @Test fun globalLimits() {
        manage("Grenzen & Statistik")
        expect("Standard-Grenzen")
        ui.type("Filme", "7")
        press("Speichern")
        expect("Gespeichert.")
        // The saved default film limit is the typed 7.
        assertEquals(7, synchronized(server.store) { server.store.wishLimits.movie })
        ui.scroll("nutzer@beltevia.local")
        expect("insgesamt")
    }

    /** REQADM-5: a user's own film limit. */
    @Test fun userLimits() {
        manage("Grenzen & Statistik")
        ui.scroll("nutzer@beltevia.local")
        ui.tap("nutzer@beltevia.local")
        // The label match is a substring, so "Filme" finds the film limit field of the user
        // dialog.
        dialogType("Filme", "3")
        press("Speichern", inDialog = true)
        ui.idle(500)
        assertEquals(3, synchronized(server.store) { server.store.users.first { it.id == "u-nutzer" }.wishMovieLimit })
    }

    /** REQADM-6: edit a template, send it as a test message, save. */
    @Test fun telegram() {
        manage("Telegram-Vorlagen")
        expect("Testnachricht senden")
        ui.type("Neue Anfrage:", "Neu: {title}")
        press("Testnachricht senden")
        expect("Testnachricht mit Poster gesendet.")
        // The test message goes to the telegram channel with the subject "Test: new", and its text
        // starts with the typed prefix.
        assertTrue(server.outbox.any { it.channel == "telegram" && it.subject == "Test: new" && it.text.startsWith("Neu: ") })
        press("Speichern")
        expect("Gespeichert.")
        // The stored template keeps the {title} placeholder as typed.
        assertEquals("Neu: {title}", synchronized(server.store) { server.store.telegram.new.template })
    }

    /** SUG-1: the suggestions with the area and mine filters; own ones show "eigener" instead of a vote. */
    @Test fun browseSuggestions() {
        suggestions()
        expect("Kapitelmarken anzeigen")
        // "eigener" stands on the user's own suggestion in place of a vote button.
        expect("eigener")
        press("Filme & Serien")
        expect("Mehr Dokumentarfilme")
        assertFalse(ui.has("Kapitelmarken anzeigen"))
        press("Meine Vorschläge")
        expect("Noch keine Vorschläge.")
        press("Alle")
        expect("Kapitelmarken anzeigen")
    }

    /** SUG-2: take a vote back and vote again. */
    @Test fun vote() {
        suggestions()
        ui.scroll("+1 ✓")
        // "+1 ✓" marks an existing vote; because press needs exact text, the later press("+1")
        // never hits this button.
        press("+1 ✓")
        ui.idle(500)
        assertFalse("u-nutzer" in suggestion("vorschlag-2")!!.votes)
        press("+1")
        ui.idle(500)
        assertTrue("u-nutzer" in suggestion("vorschlag-2")!!.votes)
    }

    /** SUG-3: edit one's own suggestion. */
    @Test fun editSuggestion() {
        suggestions()
        // Only the own suggestion, vorschlag-1, offers Bearbeiten.
        press("Bearbeiten")
        dialogType("Titel", "Kapitelmarken in der Zeitleiste")
        press("Speichern", inDialog = true)
        expect("Kapitelmarken in der Zeitleiste")
        assertEquals("Kapitelmarken in der Zeitleiste", suggestion("vorschlag-1")!!.title)
    }

    /** SUG-3: a new suggestion with its area and an image. */
    @Test fun newSuggestion() {
        suggestions()
        press("Neuen Vorschlag machen")
        ui.tap("Bitte wählen …")
        // Here "Anfragen" is an area option in the picker, not the tab; it is stored as
        // "anfragen".
        ui.tap("Anfragen")
        dialogType("Titel", "Mehr Hörspiele")
        dialogType("Beschreibung", "Auch für die Kinder.")
        // A temporary file with a .png suffix and a few bytes serves as the attached image.
        val png = java.io.File.createTempFile("bild", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1)) }
        press("Bild anhängen (optional)", inDialog = true)
        // Attaching starts an activity for result; the test takes that intent and answers with
        // RESULT_OK and the file's URI.
        val started = org.robolectric.Shadows.shadowOf(ui.activity).nextStartedActivityForResult
        org.robolectric.Shadows.shadowOf(ui.activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(png)))
        ui.idle(300)
        press("Speichern", inDialog = true)
        // The longer idle leaves room for saving the suggestion together with its image.
        ui.idle(1500)
        val s = synchronized(server.store) { server.store.suggestions.single { it.title == "Mehr Hörspiele" } }
        assertEquals("anfragen", s.area)
        assertTrue(s.imageId != null)
    }

    /** SUG-4: withdraw one's own suggestion. */
    @Test fun withdrawSuggestion() {
        suggestions()
        press("Löschen")
        // On the own suggestion, Löschen opens a dialog that is confirmed with "Zurückziehen".
        press("Zurückziehen", inDialog = true)
        ui.idle(500)
        assertEquals(null, suggestion("vorschlag-1"))
    }

    /** SUG-5: the admin replies and mails the submitter. */
    @Test fun adminReply() {
        suggestions(Ui.ADMIN)
        ui.tap("Status: Neu")
        ui.tap("In Prüfung")
        ui.type("Antwort", "Danke, kommt.")
        press("Speichern")
        ui.idle(500)
        assertEquals("Danke, kommt.", suggestion("vorschlag-1")!!.adminReply)
        // The chosen status "In Prüfung" is stored as "pruefung".
        assertEquals("pruefung", suggestion("vorschlag-1")!!.status)
        // The mail to the submitter is found by the address anywhere in the outbox entry.
        assertTrue(server.outbox.any { "nutzer@beltevia.local" in it.toString() })
    }

    // ---- Rules ----

    /** REQ-4/REQ-6: status labels and the "what was asked" texts. */
    @Test fun statusAndWhat() {
        assertEquals("offen", Wish("a").statusLabel())
        assertEquals("verfügbar", Wish("a", status = "available").statusLabel())
        // An available wish with improvements counts as "erledigt" rather than "verfügbar".
        assertEquals("erledigt", Wish("a", status = "available", improvements = listOf("ton_de")).statusLabel())
        assertEquals(null, Wish("a").what())
        assertEquals("ganze Serie", Wish("a", mediaType = "series").what())
        // For a series, no seasons means the whole series; an empty list means future seasons, and
        // season 0 reads "Specials".
        assertEquals("künftige Staffeln", Wish("a", mediaType = "series", seasons = emptyList()).what())
        assertEquals("Staffel Specials", Wish("a", mediaType = "series", seasons = listOf(0)).what())
        assertEquals("Staffeln 1, 2", Wish("a", mediaType = "series", seasons = listOf(1, 2)).what())
        // Known improvement codes get labels; an unknown code such as "x" is shown as it is.
        assertEquals("Verbesserung: Deutsche Tonspur, x", Wish("a", mediaType = "series", improvements = listOf("ton_de", "x")).what())
    }

    /** REQ-3/REQADM-4: quota texts. */
    @Test fun quotaTexts() {
        assertEquals("ohne Kontingent", quotaText(Quota(unlimited = true)))
        // A part without a limit shows ∞ for it.
        assertEquals("Filme 2/5 · Serien 0/∞ je 7 Tage", quotaText(Quota(movie = QuotaPart(2, 5), series = QuotaPart(0, null))))
    }

    /** REQ-4/REQ-6: one group per title, newest first, with its subscription; the status filter. */
    @Test fun grouping() {
        // a and b share a group because both are series with tmdbId 7; c has the same id but is a
        // movie, so it forms its own group, and d is grouped by its videoId.
        val a = Wish("1", mediaType = "series", tmdbId = 7, seasons = listOf(1), createdAt = "2026-01-01")
        val b = Wish("2", mediaType = "series", tmdbId = 7, futureSeasons = true, seasons = listOf(2), createdAt = "2026-03-01", status = "approved")
        val c = Wish("3", mediaType = "movie", tmdbId = 7, createdAt = "2026-02-01")
        val d = Wish("4", mediaType = "movie", videoId = "v", improvements = listOf("ton_de"), createdAt = "2025-01-01")
        val g = groupWishes(listOf(a, b, c, d))
        // Newest first: b precedes a inside its group, and the groups follow their newest entries,
        // so c comes before d.
        assertEquals(listOf(listOf("2", "1"), listOf("3"), listOf("4")), g.map { gr -> gr.entries.map { it.id } })
        // b asks for future seasons, so it is its group's subscription; the movie group has none.
        assertEquals("2", g[0].abo?.id)
        assertEquals(null, g[1].abo)
        assertTrue(allRequestsMatch(b, "approved"))
        // a is still open, so it does not match the "approved" filter.
        assertFalse(allRequestsMatch(a, "approved"))
    }
}
