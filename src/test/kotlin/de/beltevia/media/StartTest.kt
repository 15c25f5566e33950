package de.beltevia.media

import org.junit.Test

class StartTest : AppTest() {
    /** START-1: the splash with its texts, then the login screen. */
    @Test fun splashThenLogin() {
        ui.launch()
        assertTrueOnScreen("Beltevia Media")
        expect("Anmelden")
    }

    /** START-1: a stored session goes past the login into "Für dich" with the seed's titles. */
    @Test fun storedSessionOpensTheApp() {
        ui.launchAs(Ui.ADMIN)
        expect("Weiterschauen")
        expect("Zeit der Füchse")
    }

    private fun assertTrueOnScreen(text: String) = expect(text, 2)
}
