package de.beltevia.media

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import kotlinx.coroutines.channels.Channel
import kotlin.jvm.internal.Ref

/**
 * Stellt die Verbindung her und lädt bei bestehender Sitzung Konto, Bibliotheken und Katalog vor.
 * Die Root-Variablen kommen von außen – so bleibt die Funktion vom Bildschirm-Code getrennt.
 *
 * @return immer true (der Aufrufer blendet dann den Startbildschirm aus)
 */
internal suspend fun connectAndLoad(
    zeilen: Channel<String>,
    fehler: Ref.ObjectRef<String?>,
    app: AppState,
    loggedIn: MutableState<Boolean?>,
): Boolean {
    zeilen.send("Verbinde mit dem Server …")
    // Any failure of info() counts as unreachable, and its exception is discarded.
    if (runCatching { app.api.info() }.isSuccess) {
        // Without a session nothing is loaded and loggedIn stays unchanged.
        if (app.api.hasSession) {
            zeilen.send("Lade dein Konto …")
            try {
                app.me = app.api.get<Me>("/api/auth/me")
                // Set before libraries and catalog load, so if they fail, the catch block decides
                // via hasSession.
                loggedIn.value = true
                // Konto steht → Bibliotheken mitladen, damit AddFavoriteScreen sofort Daten hat.
                zeilen.send("Lade deine Bibliotheken …")
                app.libraries = app.api.get<List<Library>>("/api/libraries")
                // Katalog mitladen, damit Home-Shelf und AddFavoriteScreen sofort bereit sind.
                zeilen.send("Lade Filme und Serien …")
                app.catalog = app.api.get<List<CatalogItem>>("/api/catalog")
                // Set only when account, libraries and catalog all loaded; any earlier failure
                // leaves it unchanged.
                app.catalogPreloaded = true
            } catch (e: Exception) {
                // Bei einem Ladefehler bleibt angemeldet, wer noch eine Sitzung hat.
                loggedIn.value = app.api.hasSession
            }
        }
        return true
    }
    // Reported only through fehler, since both paths return true.
    fehler.element = "Server nicht erreichbar – die App versucht es gleich weiter."
    return true
}
