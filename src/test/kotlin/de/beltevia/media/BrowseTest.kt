package de.beltevia.media

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.ui.AddedAtDescendingComparator
import de.beltevia.media.ui.SortKeyComparator
import de.beltevia.media.ui.ThenBySortKeyComparator
import de.beltevia.media.ui.ALPHA_LETTERS
import de.beltevia.media.ui.alphaLetterOf
import de.beltevia.media.ui.sortKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Browsing (§6) and the title actions of the context menu (§7) against the stand-in server (a tall phone). */
@Config(qualifiers = "w400dp-h1400dp")
class BrowseTest : AppTest() {
    private val st get() = server.store

    private fun start(email: String = Ui.USER) {
        ui.launchAs(email)
        expect("Weiterschauen", 25)
        expect("Alle anzeigen")
    }

    private fun libraries() { ui.tap("Bibliotheken"); expect("Meine Listen") }

    private fun before(a: String, b: String) {
        val t = ui.texts()
        assertTrue("$a vor $b: $t", t.indexOfFirst { a in it } in 0 until t.indexOfFirst { b in it })
    }

    /** Presses the node showing [text] with a real touch (down, [ms] held, up). */
    private fun press(text: String, ms: Long = 100) {
        val n = ui.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        val c = n.boundsInWindow.center
        val v = ui.activity.window.decorView
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        ui.idle(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, c.x, c.y, 0))
        ui.idle(300)
    }

    private fun menu(title: String, entry: String) { ui.longTap(title); ui.tap(entry) }

    /** HOME-1: continue watching, a row per library in the user's order, the series badge; a card opens its page. */
    @Test fun homeRowsPerLibrary() {
        start()
        expect("Der lange Winter"); expect("Serien")
        before("Filme", "Serien")
        expect("1/5")
        ui.scroll("Kinderfilme")
        ui.tap("Ärger im Paradies")
        expect("Abspielen")
    }

    /** HOME-2: removing a title from continue watching. */
    @Test fun removeFromContinueWatching() {
        start()
        menu("Der lange Winter", "Aus „Weiterschauen“ entfernen")
        check("v-winter versteckt") { st.progress.first { it.userId == "u-nutzer" && it.videoId == "v-winter" }.hidden }
    }

    /** LIB-1: the libraries, Favoriten/Empfehlungen and "Meine Listen" with counts; a library opens. */
    @Test fun librariesAndLists() {
        start(); libraries()
        expect("Filmabend"); expect("3 Titel"); expect("Kinderfilme")
        ui.tap("Kinderfilme")
        expect("Ärger im Paradies")
    }

    /** LIB-2: creating a list. */
    @Test fun createList() {
        start(); libraries()
        ui.type("Neue Liste", "Krimis")
        ui.tap("Anlegen")
        expect("0 Titel")
        check("Liste angelegt") { st.lists.any { it.userId == "u-nutzer" && it.name == "Krimis" } }
    }

    /** LIB-3: a library as a grid: Neueste, A–Z (umlauts folded), Ungesehen and the A–Z bar. */
    @Config(qualifiers = "w400dp-h600dp")
    @Test fun libraryGrid() {
        start(); libraries()
        ui.tap("Filme")
        expect("Neueste")
        expect("Mondlicht")
        ui.tap("A–Z")
        expect("123 Sekunden")
        before("Ärger im Paradies", "Der kleine Roboter")
        ui.tap("Ungesehen")
        expect("Der lange Winter")
        assertFalse(ui.has("Ärger im Paradies"))
        press("Z")
        expect("Zeit der Füchse")
    }

    /** LIB-4: 🎲 Zufallsfilm: nothing unwatched found, then a pick opens the player. */
    @Test fun randomFilm() {
        start(); libraries()
        ui.tap("Kinderfilme")
        ui.tap("🎲 Zufallsfilm")
        synchronized(st) { st.progress += de.beltevia.media.stub.ProgressRec("u-nutzer", "v-roboter", watched = true) }
        ui.tap("Los!")
        expect("Kein ungesehener Film gefunden")
        ui.tap("Gesehenes überspringen")
        ui.tap("Los!")
        check("Wiedergabe gestartet", 20) { !ui.has("Los!") && !ui.has("Neueste") }
    }

    /** SRCH-1: search over films, series, episodes and people; "Nichts gefunden.". */
    @Test fun search() {
        start()
        ui.tap("Suche")
        ui.type("Filme, Serien, Folgen, Personen", "licht")
        expect("Mondlicht"); expect("Das Licht geht aus")
        ui.scroll("Nordlicht Film")
        ui.type("licht", "qwertz")
        expect("Nichts gefunden.")
    }

    /** FAV-1: Favoriten shows titles, people and studios. */
    @Test fun favorites() {
        start(); libraries()
        ui.tap("Favoriten")
        expect("Die gläserne Stadt"); expect("Die Leuchtturmwärter")
        ui.scroll("Nordlicht Film")
        expect("Lena Hartmann")
    }

    /** FAV-2: removing a saved person. */
    @Test fun removeFavoritePerson() {
        start(); libraries()
        ui.tap("Favoriten")
        ui.scroll("Lena Hartmann")
        ui.tap("Entfernen")
        check("Favorit entfernt") { st.favorites.none { it.id == "fav-3" } }
        check("nicht mehr angezeigt") { !ui.has("Lena Hartmann") }
    }

    /** RECO-1: Empfehlungen as rows with the reason under each title. */
    @Test fun recommendations() {
        start(); libraries()
        ui.tap("Empfehlungen")
        expect("Filme für dich")
        expect("Weil du gern")
    }

    /** LIST-1: a list as a grid with "Film · year". */
    @Test fun viewList() {
        start(); libraries()
        ui.tap("Filmabend")
        expect("Mondlicht"); expect("Film · 2024"); expect("Umbenennen")
    }

    /** LIST-2: long-press removes a title after confirmation. */
    @Test fun removeFromList() {
        start(); libraries()
        ui.tap("Filmabend")
        expect("Mondlicht")
        press("Mondlicht", 1000)
        expect("Aus der Liste entfernen?")
        ui.tap("Entfernen")
        check("entfernt") { "v-mond" !in st.lists.first { it.id == "liste-1" }.items }
    }

    /** LIST-3: renaming a list. */
    @Test fun renameList() {
        start(); libraries()
        ui.tap("Filmabend")
        ui.tap("Umbenennen")
        ui.type("Name", "Kinoabend")
        ui.tap("Speichern")
        check("umbenannt") { st.lists.first { it.id == "liste-1" }.name == "Kinoabend" }
        expect("Kinoabend")
    }

    /** LIST-4: deleting a list returns to the libraries. */
    @Test fun deleteList() {
        start(); libraries()
        ui.tap("Filmabend")
        ui.tap("Liste löschen")
        ui.tap("Löschen")
        check("gelöscht") { st.lists.none { it.id == "liste-1" } }
        expect("Meine Listen")
    }

    /** PEOPLE-1 + PEOPLE-2: a person's titles (from the search), saved as a favourite. */
    @Test fun personTitlesAndFavorite() {
        start()
        ui.tap("Suche")
        ui.type("Filme, Serien, Folgen, Personen", "Jonas")
        expect("Jonas Berger")
        ui.tap("Jonas Berger")
        expect("Sturm über Hamburg"); expect("Ärger im Paradies")
        ui.tap("Als Favorit speichern")
        expect("Als Favorit gespeichert")
        check("Favorit gespeichert") { st.favorites.any { it.userId == "u-nutzer" && it.targetType == "person" && it.name == "Jonas Berger" } }
    }

    /** PEOPLE-1: a studio's titles from the movie page. */
    @Test fun studioTitles() {
        start(); libraries()
        ui.tap("Favoriten")
        ui.scroll("Nordlicht Film")
        ui.tap("Nordlicht Film")
        expect("Der lange Winter"); expect("Die gläserne Stadt")
    }

    /** TITLE-1: the menu's quick navigation: details of a film, season and series of an episode. */
    @Test fun menuNavigation() {
        start()
        menu("Die Leuchtturmwärter", "Zur Staffel")
        expect("Flut")
        ui.back()
        menu("Die Leuchtturmwärter", "Zur Serie")
        expect("Sender: Küstenfunk")
        ui.back()
        menu("Mondlicht", "Details anzeigen")
        expect("Als gesehen markieren")
    }

    /** TITLE-2: marking a film and a series as watched from the menu. */
    @Test fun markWatched() {
        start()
        menu("Mondlicht", "✓  Als gesehen markieren")
        check("Film gesehen") { st.progress.any { it.userId == "u-nutzer" && it.videoId == "v-mond" && it.watched } }
        ui.scroll("Küstenwache Nord")
        menu("Küstenwache Nord", "✓  Serie als gesehen markieren")
        check("Serie gesehen") { st.progress.count { it.userId == "u-nutzer" && it.videoId.startsWith("e-k-") && it.watched } == 2 }
    }

    /** TITLE-3: adding a film to the favourites from the menu. */
    @Test fun favoriteFromMenu() {
        start()
        menu("Mondlicht", "♡  Zu Favoriten hinzufügen")
        check("Favorit") { st.favorites.any { it.userId == "u-nutzer" && it.targetId == "v-mond" } }
    }

    /** TITLE-4: adding a film to a list from the menu. */
    @Test fun addToListFromMenu() {
        start()
        menu("Mondlicht", "+  Zur Liste hinzufügen")
        ui.tap("Später ansehen (2)")
        expect("Zu „Später ansehen“ hinzugefügt.")
        check("in der Liste") { "v-mond" in st.lists.first { it.id == "liste-2" }.items }
    }

    /** TITLE-5: rating a recommended title. */
    @Test fun rateRecommendation() {
        start(); libraries()
        ui.tap("Empfehlungen")
        expect("Filme für dich")
        val title = ui.texts()[ui.texts().indexOfFirst { "Weil du gern" in it } - 1]
        menu(title, "👍  Gefällt mir")
        check("Bewertung gespeichert") { st.votes.any { it.userId == "u-nutzer" && it.vote == 1 } }
    }

    /** TITLE-6 + TITLE-7: similar titles on a film page, then an improvement request. */
    @Test fun similarAndImprove() {
        start()
        ui.tap("Mondlicht")
        ui.scroll("Ähnliche Filme")
        ui.scroll("Untertitel fehlen oder Qualität passt nicht?")
        ui.tap("Untertitel fehlen oder Qualität passt nicht?")
        ui.tap("Deutsche Untertitel")
        ui.tap("Absenden")
        expect("Danke!")
        check("Anfrage gespeichert") { st.wishes.any { it.userId == "u-nutzer" && it.videoId == "v-mond" && it.improvements == listOf("untertitel_de") } }
    }

    /** TITLE-8: the admin's menu has VERWALTEN and opens the editor. */
    @Test fun adminMenu() {
        start(Ui.ADMIN)
        ui.longTap("Mondlicht")
        expect("VERWALTEN")
        ui.tap("Bearbeiten…")
        expect("Mondlicht")
        assertFalse(ui.has("Weiterschauen"))
    }

    /** TITLE-2: the series badge marks the whole series and rolls back when the server refuses. */
    @Test fun seriesBadgeRollsBack() {
        start()
        expect("1/5")
        synchronized(st) { st.series.removeIf { it.id == "s-leucht" } }
        ui.tap("1/5")
        ui.idle(1500)
        expect("1/5")
        assertFalse(ui.has("5/5"))
    }

    /** Rules of LIB-3: sort orders and the A–Z index (umlauts folded, "#" for digits). */
    @Test fun sortOrdersAndIndex() {
        fun c(t: String, added: String = "2026-01-01") = CatalogItem(id = t, title = t, addedAt = added)
        assertEquals(listOf("#", "A", "A", "O", "U", "#", "#"),
            listOf("123", "Ärger", "apfel", "Öl", " Über", "", "λ").map { alphaLetterOf(it) })
        val az = listOf(c("Zeit"), c("Ärger"), c("123"), c("Bär"), c("Apfel"), c("Öl")).sortedWith(SortKeyComparator())
        val letters = az.map { ALPHA_LETTERS.indexOf(alphaLetterOf(it.sortKey())) }
        assertEquals("A–Z passt zur Leiste: ${az.map { it.title }}", letters.sorted(), letters)
        val newest = listOf(c("B", "2026-01-01"), c("A", "2026-01-01T10:00"), c("C", "2026-03-01"))
            .sortedWith(ThenBySortKeyComparator(AddedAtDescendingComparator()))
        assertEquals(listOf("C", "A", "B"), newest.map { it.title })
    }

    /** Rule of LIB-4: the random history keeps 50 entries, newest first, without repeats. */
    @Test fun randomHistory() {
        val app = AppState(object : KeyValueStore {
            val m = HashMap<String, String>()
            override fun get(key: String) = m[key]
            override fun set(key: String, value: String?) { if (value == null) m.remove(key) else m[key] = value }
        })
        (1..60).forEach { app.rememberRandom("v$it") }
        app.rememberRandom("v30")
        assertEquals(50, app.randomHistory.size)
        assertEquals(50, app.randomHistory.toSet().size)
        assertEquals(listOf("v30", "v60", "v59"), app.randomHistory.take(3))
    }

}
