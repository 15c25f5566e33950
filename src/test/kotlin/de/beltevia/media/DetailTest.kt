package de.beltevia.media

import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** Detail pages of films, episodes, series and seasons (§8) and the person pages, against the stand-in server. */
@Config(qualifiers = "w400dp-h1400dp")
class DetailTest : AppTest() {
    private val st get() = server.store

    /** Signs in, searches [query] and opens the hit [title]. */
    private fun open(query: String, title: String, email: String = Ui.USER) {
        ui.launchAs(email)
        expect("Weiterschauen", 25)
        ui.tap("Suche")
        ui.type("Filme, Serien, Folgen, Personen", query)
        expect(title)
        ui.tap(title)
    }

    private fun cast(name: String) { ui.scroll(name); ui.tap(name) }

    /** DET-1: an episode page (overline, meta, resume, buttons); "Nächste Episode" replaces it; the file section. */
    @Test fun episodePage() {
        open("Nebelh", "Nebelhorn")
        expect("Die Leuchtturmwärter · Staffel 1 · Folge 2")
        expect("Weiter ab 20:00"); expect("Neu starten")
        expect("2022 · 45 Min."); expect("Ausgestrahlt: 2022-03-11"); expect("Drama  ·  Mystery")
        expect("Ein Schiff meldet sich nicht mehr."); expect("Staffelübersicht"); expect("Zur Liste hinzufügen")
        assertFalse(ui.has("Im Manager bearbeiten"))
        ui.tap("Nächste Episode")
        expect("Staffel 1 · Folge 3")
        expect("Die Sturmflut kommt früher als gedacht.")
        assertFalse(ui.has("Weiter ab"))
        ui.scroll("Datei")
        expect("MKV · "); expect("Ton: Deutsch")
        ui.back()
        expect("Die Leuchtturmwärter · S1 E2")
        assertFalse(ui.has("Staffel 1 · Folge"))
    }

    /** DET-2: "Neu starten" resets the progress to 0 and leaves for the player (admin: "Im Manager bearbeiten"). */
    @Test fun restartFromBeginning() {
        open("Füchse", "Zeit der Füchse", Ui.ADMIN)
        expect("Weiter ab 50:00"); expect("Im Manager bearbeiten")
        ui.tap("Neu starten")
        check("Fortschritt zurückgesetzt") { st.progress.first { it.userId == "u-admin" && it.videoId == "v-fuechse" }.position == 0.0 }
        check("Player geöffnet") { !ui.has("Neu starten") }
    }

    /** DET-3: the series page: meta, next episode, seasons row; the favourite removed; a season opens. */
    @Test fun seriesPage() {
        open("Leuchtturm", "Die Leuchtturmwärter")
        expect("Sender: Küstenfunk"); expect("5 Folgen")
        expect("Weiter: S1 E2")
        expect("Auf einer Nordseeinsel")
        assertFalse(ui.has("Verwalten"))
        ui.tap("Favorit")
        expect("Favorisieren")
        check("Favorit entfernt") { st.favorites.none { it.userId == "u-nutzer" && it.targetType == "series" && it.targetId == "s-leucht" } }
        ui.scroll("Specials")
        expect("2022 · 3 Folgen")
        ui.tap("Staffel 2")
        expect("‹ Staffel 1")
    }

    /** DET-4: the season page with its episodes; the season buttons replace it; a row opens the episode. */
    @Test fun seasonPage() {
        open("Leuchtturm", "Die Leuchtturmwärter")
        ui.scroll("Staffel 1")
        ui.tap("Staffel 1")
        expect("Abspielen: Folge 2")
        expect("Die erste Staffel auf der Insel.")
        expect("1. Das Licht geht aus"); expect("3. Flut"); expect("45 Min. · 2022-03-18")
        ui.tap("Staffel 2 ›")
        expect("1. Rückkehr"); expect("Abspielen: Folge 1")
        ui.tap("1. Rückkehr")
        expect("Die Leuchtturmwärter · Staffel 2 · Folge 1")
        ui.back(); ui.back()
        expect("Sender: Küstenfunk")
    }

    /** DET-5: a cast member with a TMDB id opens the person page. */
    @Test fun openCastMember() {
        open("Mondl", "Mondlicht")
        expect("Besetzung")
        expect("Luna")
        cast("Mira Okafor")
        expect("geboren am 21.7.1992")
        expect("Mira Okafor ist Schauspielerin und Sprecherin.")
    }

    /** PERS-1: the person page: facts, biography, films with roles, guest episodes, requestable titles. */
    @Test fun personPage() {
        open("Winter", "Der lange Winter")
        cast("Karl Lindqvist")
        expect("geboren am 15.1.1950 · gestorben am 30.5.2023 · im Alter von 73 Jahren")
        expect("Karl Lindqvist war ein schwedisch-deutscher Charakterdarsteller.")
        expect("Filme in Beltevia Media (2)"); expect("Bauer Hansen")
        expect("Folgen mit Gastauftritt (1)")
        ui.tap("Nebelhorn")
        expect("Die Leuchtturmwärter · Staffel 1 · Folge 2")
        ui.back(); ui.back()
        cast("Lena Hartmann")
        expect("Nicht in Beltevia Media – anfragbar (1)")
        ui.tap("Das Haus am See")
        expect("Clara")
        assertFalse(ui.has("anfragbar"))
    }

    /** PERS-2: a cast member without TMDB id is resolved to the person page, else to the people list. */
    @Test fun lookupPerson() {
        open("Nebelh", "Nebelhorn")
        cast("Greta Nolde")
        expect("Folgen mit Gastauftritt (1)"); expect("Ablandiger Wind")
        ui.back()
        expect("Die Leuchtturmwärter · Staffel 1 · Folge 2")
        cast("Unbekannter Statist")
        expect("Person · 2 Titel")
        ui.back()
        // Back while the lookup is still pending (the stand-in held busy) leaves the episode page in place.
        val busy = Thread { synchronized(st) { Thread.sleep(1500) } }.apply { start(); Thread.sleep(100) }
        cast("Unbekannter Statist"); ui.back()
        busy.join(); ui.idle(1000)
        expect("Die Leuchtturmwärter · Staffel 1 · Folge 2")
        assertFalse(ui.has("Person · 2 Titel"))
    }
}
