package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.beltevia.media.api.Api
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.RandomPick
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/** App-wide state shared across screens. */
class AppState(val store: KeyValueStore) {
    val api = Api(store)
    val nav = Navigator()

    var me by mutableStateOf<Me?>(null)
    var libraries by mutableStateOf<List<Library>>(emptyList())
    var searchTick by mutableStateOf(0)

    /** Last catalog load. */
    var catalog by mutableStateOf<List<CatalogItem>>(emptyList())
    /**
     * A plain field, not Compose state, so changing it triggers no recomposition.
     */
    var catalogPreloaded = false

    var refreshTick by mutableStateOf(0)
    var liveTick by mutableStateOf(0)
    var switchEpoch by mutableStateOf(0)
    var addEpoch by mutableStateOf(0)
    /**
     * Not snapshot state; changes here are not observed by the UI.
     */
    val randomHistory = ArrayDeque<String>()
    var chainSeconds = 0.0

    /** Preferred stream quality; "auto" unless set. */
    var qualityPref: String
        get() = store.get("quality") ?: "auto"
        set(v) { store.set("quality", v) }

    /** Default subtitle preference; "auto" unless set. */
    var subtitlePref: String
        get() = store.get("subtitles") ?: "auto"
        set(v) { store.set("subtitles", v) }

    /** Direct Play: on unless stored as "false". */
    var directPlay: Boolean
        get() = store.get("direct_play") != "false"
        set(v) { store.set("direct_play", v.toString()) }

    /** Latest release, if it's newer than the installed build. */
    suspend fun checkUpdate(): AppRelease? {
        // Without a manifest path no request is made and no update is reported.
        val path = updateManifest ?: return null
        return try {
            val r = api.http.get("${api.baseUrl}$path")
            // A non-success status yields null rather than an error.
            if (!r.status.isSuccess()) return null
            val release = api.json.decodeFromString<AppRelease>(r.bodyAsText())
            // Only a strictly higher version code counts; an equal one yields null.
            if (release.versionCode > appVersionCode) release else null
        } catch (e: Exception) { null }
    }
}

private const val ACCOUNTS_KEY = "accounts"

val THEMES: List<Triple<String, String, Color>> = listOf(
    Triple("rot", "Rot", Color(0xFFE50914)),
    Triple("gruen", "Grün", Color(0xFF1DB954)),
    Triple("blau", "Blau", Color(0xFF1E88E5)),
    Triple("pink", "Pink", Color(0xFFFF2D95)),
    Triple("orange", "Orange", Color(0xFFFF7B29)),
    Triple("silber", "Silber", Color(0xFF8A939B)),
    Triple("lila", "Lila", Color(0xFF8E44EC)),
    Triple("tuerkis", "Türkis", Color(0xFF00A3A3)),
)

/** Feste Hintergrundfarben des Dark-Looks. */
val Background = Color(0xFF141414)
val Surface = Color(0xFF1F1F1F)

/** sekundärer Text — neutral-grau. */
val TextMuted = Color(0xFFB3B3B3)

/** Farbe des Themes mit dieser ID; unbekannte IDs fallen auf das erste Theme zurück. */
fun themeColor(id: String?): Color = THEMES.firstOrNull { it.first == id }?.third ?: THEMES[0].third

/** Die Akzentfarbe des aktiven Themes, aus [ThemeState]. */
val accent: Color get() = ThemeState.accent

/**
 * Dunkles Farbschema der App. Die persönliche Farbe steckt nur im Akzent.
 */
val belteviaColors: ColorScheme get() = darkColorScheme(
    primary = accent,
    onPrimary = Color.White,
    secondaryContainer = accent.copy(alpha = 0.32f),
    onSecondaryContainer = Color.White,
    secondary = TextMuted,
    surface = Surface,
    onSurface = Color(0xFFF5F5F1),
    onSurfaceVariant = TextMuted,
    error = Color(0xFFFF6B6B),
    background = Background,
    onBackground = Color(0xFFF5F5F1),
    surfaceVariant = Color(0xFF2A2A2A),
    surfaceContainer = Color(0xFF1A1A1A),
    surfaceContainerHigh = Color(0xFF242424),
)

/** Ob der Screen einer der Haupt-Tabs ist. */
val Screen.isTab: Boolean get() = when (this) {
    is Screen.Home, is Screen.Libraries, is Screen.Search,
    is Screen.Requests, is Screen.Profile -> true
    else -> false
}

/** Holt einen Zufallstreffer für den Run; `exclude` schließt IDs aus. */
suspend fun AppState.pickRandom(run: RandomRun, exclude: List<String> = emptyList()): RandomPick {
    val q = buildList<Pair<String, Any?>> {
        add("library_id" to run.libraryId)
        add("unwatched" to run.unwatched)
        // Each excluded id is sent as its own "exclude" parameter.
        exclude.forEach { add("exclude" to it) }
    }.toTypedArray()
    return api.get<RandomPick>("/api/videos/random", *q)
}

/** Merkt sich die ID vorne im Verlauf, höchstens 50 Einträge. */
fun AppState.rememberRandom(id: String) {
    // Removing first keeps ids unique and moves a repeated id to the front.
    randomHistory.remove(id)
    randomHistory.addFirst(id)
    while (randomHistory.size > 50) randomHistory.removeLast()
}

// ---------- Live ----------
/** Nach Ereignissen bzw. nach einem Wiederaufbau der Verbindung wird liveTick hochgesetzt, nur solange
 *  die App sichtbar ist. 700 ms Sammel-Debounce + Verbindungs-Backoff (2 s bis 30 s). */
suspend fun AppState.runLive() {
    var connected = false
    // collectLatest cancels the running block whenever visibility changes, so hiding the app tears
    // down the connection and the pending tick. connected lives outside it, so a reopen after
    // becoming visible again also ticks.
    AppVisibility.visible.collectLatest { visible ->
        if (!visible) return@collectLatest
        coroutineScope {
            var bump: Job? = null
            // Debounce: every call cancels the pending bump, so a burst of events spaced under 700
            // ms raises liveTick once.
            fun tick() {
                bump?.cancel()
                bump = launch { delay(700); liveTick++ }
            }
            var backoff = 2_000L
            // The loop ends once there is no session and resumes only on the next visibility
            // change.
            while (isActive && api.hasSession) {
                try {
                    api.listenEvents(
                        onOpen = { backoff = 2_000L; if (connected) tick(); connected = true },
                        onEvent = { tick() },
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Verbindung abgebrochen → neu aufbauen
                }
                // The wait also follows a normal return of listenEvents. Backoff runs 2, 4, 8, 16,
                // then 30 s.
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }
}

// ---------- Mehrere Accounts auf diesem Gerät, als JSON im Store (höchstens 6). ----------
var AppState.savedAccounts: List<SavedAccount>
    get() = (store[ACCOUNTS_KEY]?.let { runCatching { api.json.decodeFromString(ListSerializer(SavedAccount.serializer()), it) }.getOrNull() }
        ?: emptyList())
    set(value) { store[ACCOUNTS_KEY] = if (value.isEmpty()) null else api.json.encodeToString(ListSerializer(SavedAccount.serializer()), value.take(6)) }

/** Aktuellen Account zurückgestellt halten (Refresh-Token aus dem Store). Greift nur, solange er
 *  schon eingeloggt ist. */
fun AppState.parkCurrent() {
    val cur = me ?: return
    val rt = store["refresh_token"] ?: return
    val parked = SavedAccount(cur.id, cur.email, cur.displayName, cur.theme, cur.hasSwitchPin, rt)
    // Replaces any older entry with this id and moves the account to the front.
    savedAccounts = listOf(parked) + savedAccounts.filterNot { it.id == cur.id }
}

/** Wechsel: PIN-Check → derzeitigen Account parken → Session des gewählten Accounts übernehmen → dessen
 *  Theme übernehmen. */
suspend fun AppState.switchTo(acc: SavedAccount, pin: String?) {
    // The PIN is checked before anything changes, so a failed check leaves the current account and
    // the saved list untouched.
    val r = api.send(HttpMethod.Post, "/api/auth/switch/check") {
        contentType(ContentType.Application.Json)
        setBody(SwitchCheckIn(acc.id, pin, acc.refreshToken))
    }
    if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
    // parkCurrent needs me, so it must run before me is cleared below.
    parkCurrent()
    savedAccounts = savedAccounts.filterNot { it.id == acc.id }
    api.useRefreshToken(acc.refreshToken)
    me = null; libraries = emptyList(); catalog = emptyList()
    // netzwerkfrei — Farbe im State setzen, die Screens ziehen ohne Neustart nach
    ThemeState.accent = themeColor(acc.theme)
    switchEpoch++
}

/** Aktuellen Account zurückstellen und abmelden, damit ein weiterer Account eingeloggt werden kann. */
fun AppState.addAccount() {
    // This must happen before the token is cleared, because parkCurrent returns early without
    // store["refresh_token"].
    parkCurrent()
    store["refresh_token"] = null
    me = null
    addEpoch++
}
