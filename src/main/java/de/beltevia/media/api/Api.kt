/*
 * Wraps an OkHttp-backed Ktor client for one media server and keeps the login session alive across
 * requests. The access token lives only in memory, while the server address and refresh token are
 * read from and written to the KeyValueStore on every access. Authenticated calls go through send,
 * which refreshes first when no access token is held, sends once, and on a 401 refreshes under a
 * mutex and repeats the request once. The typed helpers decode successful bodies and turn other
 * statuses into ApiException using the server's detail text, while anonymous calls bypass send
 * entirely. A separate server-sent event stream reports change events.
 */
@file:JvmName("ApiKt")

package de.beltevia.media.api

import de.beltevia.media.KeyValueStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Public default for code outside Api; inside the class the companion constant of the same name
 * takes precedence.
 */
const val DEFAULT_SERVER = "https://media.example"

const val SUPPORTED_API_VERSION = 1

/**
 * Compared against the stored address after trailing slashes are stripped, so entries carry no
 * trailing slash; the scheme-less form matches entries saved without a scheme.
 */
val LEGACY_SERVERS = setOf(
    "https://stream.example",
    "http://stream.example",
    "stream.example",
)

/**
 * HTTP-Client gegen den Medienserver + Sitzungsverwaltung.
 *
 * Auth: Access-Token nur im Arbeitsspeicher, Refresh-Token in [store].
 */
class Api(private val store: KeyValueStore) {

    // Tolerates extra response fields, leaves null properties out when encoding, and with
    // coerceInputValues falls back to defaults for unusable input values.
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        coerceInputValues = true
    }

    val http: HttpClient = HttpClient(OkHttp) {
        expectSuccess = false // Fehler selbst auswerten (401 → Refresh, sonst deutsche Meldung)
        install(ContentNegotiation) { json(json) }
        // These limits apply to every request except the event stream, which overrides them per
        // request.
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
            requestTimeoutMillis = 60_000
        }
    }

    companion object {
        /**
         * Within Api this is what DEFAULT_SERVER resolves to, so baseUrl falls back to it and
         * rewrites legacy entries to it.
         */
        private const val DEFAULT_SERVER = "https://server.example"
    }

    /** Meldung, wenn die Sitzung beendet wurde (z. B. Refresh-Token ungültig). */
    private val _sessionEnded = MutableStateFlow<String?>(null)
    // Stays null while a session is active; clearSession sets the reason, and startSession resets
    // it to null.
    val sessionEnded: StateFlow<String?> = _sessionEnded

    var accessToken: String? = null
        private set
    // Serialises refresh so that parallel 401 responses trigger at most one token exchange per
    // stale token.
    private val refreshMutex = Mutex()

    var baseUrl: String
        get() {
            // With nothing stored, the default is returned without being persisted.
            val configured = store.get("server") ?: return DEFAULT_SERVER
            if (configured.trimEnd('/') in LEGACY_SERVERS) {
                store.set("server", DEFAULT_SERVER)
                return DEFAULT_SERVER
            }
            return configured
        }
        set(value) {
            // Trailing slashes are removed so that baseUrl + "/api/..." never yields a double
            // slash.
            store.set("server", value.trim().trimEnd('/'))
        }

    /** true, wenn ein gespeichertes Refresh-Token existiert (Auto-Login möglich). */
    val hasSession: Boolean get() = store.get("refresh_token") != null

    /** Macht aus relativen Pfaden absolute URLs; absolute bleiben unverändert. */
    fun url(path: String?): String? =
        if (path.isNullOrBlank()) null else if (path.startsWith("http")) path else baseUrl + path

    // Resetting sessionEnded clears any earlier logout message once a new login succeeds.
    fun startSession(access: String, refresh: String) {
        accessToken = access
        store.set("refresh_token", refresh)
        _sessionEnded.value = null
    }

    // Dropping the access token makes the next send or listenEvents call refresh first with the
    // new refresh token.
    fun useRefreshToken(refresh: String) {
        accessToken = null
        store.set("refresh_token", refresh)
    }

    fun clearSession(reason: String? = null) {
        accessToken = null
        store.set("refresh_token", null)
        _sessionEnded.value = reason
    }

    /** Holt nach 401 ein Ersatz-Paar. Parallele 401 warten an der Sperre und nutzen das neue Token. */
    suspend fun refresh(seenToken: String? = accessToken): Boolean {
        // Example: two requests fail with token A; the first caller swaps in B, and the second
        // then sees B != A and returns true without another server call. With seenToken null, any
        // held token counts as fresh.
        refreshMutex.withLock {
            // Ein anderer Request hat es bereits erneuert
            if (accessToken != null && accessToken != seenToken) return true
            val refresh = store.get("refresh_token") ?: return false
            val resp = try {
                http.post("$baseUrl/api/auth/refresh") {
                    contentType(ContentType.Application.Json)
                    setBody(RefreshRequest(refresh))
                }
            } catch (e: Exception) {
                // Netzfehler beenden die Sitzung nicht.
                throwIfCancelled(e)
                // Only a 401 from the refresh endpoint clears the session; a network failure
                // leaves the stored refresh token in place and surfaces as status 0.
                throw ApiException(0, connectionError(e))
            }
            return if (resp.status.isSuccess()) {
                val token = resp.body<TokenResponse>()
                accessToken = token.accessToken
                // If the response carries no new refresh token, the stored one is kept.
                token.refreshToken?.let { store.set("refresh_token", it) }
                true
            } else if (resp.status.value == 401) {
                val detail = errorText(resp).ifBlank { null }
                clearSession(detail ?: "Bitte neu anmelden.")
                false
            } else throw ApiException(resp.status.value, errorText(resp))
        }
    }

    /**
     * Request mit Refresh-Retry. [path] relativ zur Server-Adresse.
     * Bei 401 mit vorhandenem Refresh-Token wird still erneuert und einmal wiederholt.
     */
    suspend fun send(method: HttpMethod, path: String, configure: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        // Ohne Access-Token, aber mit gespeicherter Sitzung zuerst erneuern.
        if (accessToken == null && hasSession) refresh(null)
        // Captured before sending so that refresh can tell whether another caller has already
        // replaced this token.
        val tokenAtSend = accessToken
        val response = sendOnce(path, method, configure)
        // A 401 without a stored refresh token is handed back as is for the caller to evaluate.
        if (response.status.value != 401 || !hasSession) return response
        // When refresh returns false the session is already cleared, and the original 401 response
        // is returned.
        if (!refresh(tokenAtSend)) return response
        // Only one retry: a second 401 is returned unchanged.
        return sendOnce(path, method, configure)
    }

    /** Einzelner Request; GET-Anfragen werden bei Netzfehlern einmal wiederholt. */
    private suspend fun sendOnce(path: String, method: HttpMethod, configure: HttpRequestBuilder.() -> Unit): HttpResponse {
        var attempt = 0
        while (true) {
            // Only GET gets a second attempt; other methods throw on the first failure. Example: a
            // GET fails, waits 400 ms, fails again, and then throws ApiException(0).
            attempt++
            try {
                return http.request("$baseUrl$path") {
                    this.method = method
                    // The token is read on each attempt, so one replaced between attempts is used;
                    // configure runs afterwards and can add or override headers.
                    accessToken?.let { bearerAuth(it) }
                    configure()
                }
            } catch (e: ApiException) {
                // Kept apart from the generic branch so an ApiException is neither retried nor
                // rewrapped.
                throw e
            } catch (e: Exception) {
                throwIfCancelled(e)
                println("Beltevia: $method $path fehlgeschlagen (Versuch $attempt): $e")
                if (method != HttpMethod.Get || attempt >= 2) {
                    throw ApiException(0, connectionError(e))
                }
                delay(400)
            }
        }
    }

    // Makes sure cancelled work ends as a cancellation rather than being reported to the user as a
    // connection error.
    suspend fun throwIfCancelled(e: Exception) {
        if (e is CancellationException) throw e
        // Auch andere Ausnahmen einer abgebrochenen Coroutine als Abbruch weitergeben.
        if (!coroutineContext.isActive) throw CancellationException("abgebrochen")
    }

    fun connectionError(e: Exception): String {
        // Classified by the exception's class name. A SocketTimeoutException hits the first
        // branch, and an UnknownHostException the second; a class without a simple name shows as
        // "Fehler".
        val name = e::class.simpleName ?: "Fehler"
        return when {
            name.contains("Timeout", ignoreCase = true) ->
                "Der Server antwortet gerade nicht rechtzeitig. Bitte erneut versuchen."
            name.contains("UnknownHost", ignoreCase = true) ->
                "Server nicht gefunden – keine Internetverbindung?"
            else -> "Keine Verbindung zum Server ($name)."
        }
    }

    suspend fun errorText(response: HttpResponse): String {
        // A body that cannot be read becomes empty, which fails parsing and lands in the
        // status-based fallback.
        val body = try { response.bodyAsText() } catch (_: Exception) { "" }
        return try {
            // Example: detail [{"loc":["body","email"],"msg":"invalid"}] gives "email: invalid",
            // and several items are joined with "; ". A missing detail yields "Fehler <code>".
            when (val detail = json.parseToJsonElement(body).jsonObject["detail"]) {
                is JsonPrimitive -> detail.content
                is JsonArray ->
                    detail.joinToString("; ") { item ->
                        val obj = item as? JsonObject
                        val field = (obj?.get("loc") as? JsonArray)?.lastOrNull()?.jsonPrimitive?.content
                        val msg = obj?.get("msg")?.jsonPrimitive?.content ?: item.toString()
                        listOfNotNull(field, msg).joinToString(": ")
                    }
                else -> "Fehler ${response.status.value}"
            }
        } catch (_: Exception) {
            // Reached for non-JSON bodies or top-level JSON that is not an object.
            val code = response.status.value
            if (code >= 500) "Der Server ist gerade nicht erreichbar ($code)." else "Fehler $code"
        }
    }

    // ---- Ereignisstrom --------------------------------------------------------------------

    /** Dauerleitung (SSE): der Server meldet „change“-Ereignisse, damit Anzeigen aktuell bleiben. */
    suspend fun listenEvents(onOpen: () -> Unit, onEvent: () -> Unit) {
        // Wie bei `send`: ohne Access-Token zuerst erneuern.
        if (accessToken == null && hasSession) refresh(null)
        // Without an access token, even after the refresh attempt, the stream is not opened and
        // the method returns without a signal.
        val requestToken = accessToken ?: return

        http.prepareGet("$baseUrl/api/events") {
            bearerAuth(requestToken)
            header("Accept", "text/event-stream")
            timeout {
                // Without a total limit the stream stays open; if no bytes arrive for 70 seconds,
                // the socket timeout ends it with an exception that propagates to the caller.
                requestTimeoutMillis = Long.MAX_VALUE
                socketTimeoutMillis = 70_000
            }
        }.execute { response ->
            if (response.status.value == 401) {
                // Only the token is refreshed here; the method then returns without reconnecting.
                if (hasSession) refresh(requestToken)
                return@execute
            }
            if (!response.status.isSuccess()) return@execute
            onOpen()
            val channel = response.bodyAsChannel()
            while (true) {
                // A null line means the server closed the stream. Only the exact line "event:
                // change" triggers onEvent, and data lines and comments are ignored.
                val line = channel.readUTF8Line() ?: return@execute
                when (line) {
                    "event: change" -> onEvent()
                    else -> Unit
                }
            }
        }
    }

    // ---- Request-Helfer fuer die Module ----------------------------------------------------

    @Throws(ApiException::class)
    suspend inline fun <reified T> decode(response: HttpResponse): T =
        if (response.status.isSuccess()) response.body() else throw ApiException(response.status.value, errorText(response))

    // These inline helpers call send and errorText directly, which a public inline function may do
    // only with public members.
    @Throws(ApiException::class)
    suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): T {
        // Null values are dropped. Example: "q" to null, "page" to 2 sends only ?page=2.
        val r = send(HttpMethod.Get, path) { query.forEach { (k, v) -> if (v != null) parameter(k, v) } }
        if (r.status.isSuccess()) return r.body() else throw ApiException(r.status.value, errorText(r))
    }
    @Throws(ApiException::class)
    suspend inline fun <reified B, reified T> post(path: String, body: B): T {
        val r = send(HttpMethod.Post, path) { contentType(ContentType.Application.Json); setBody(body) }
        if (r.status.isSuccess()) return r.body() else throw ApiException(r.status.value, errorText(r))
    }
    @Throws(ApiException::class)
    suspend inline fun <reified B, reified T> put(path: String, body: B): T {
        val r = send(HttpMethod.Put, path) { contentType(ContentType.Application.Json); setBody(body) }
        if (r.status.isSuccess()) return r.body() else throw ApiException(r.status.value, errorText(r))
    }
    @Throws(ApiException::class)
    suspend inline fun <reified B, reified T> patch(path: String, body: B): T {
        val r = send(HttpMethod.Patch, path) { contentType(ContentType.Application.Json); setBody(body) }
        if (r.status.isSuccess()) return r.body() else throw ApiException(r.status.value, errorText(r))
    }
    @Throws(ApiException::class)
    suspend inline fun <reified B> postUnit(path: String, body: B) {
        val r = send(HttpMethod.Post, path) { contentType(ContentType.Application.Json); setBody(body) }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, errorText(r))
    }
    @Throws(ApiException::class)
    suspend inline fun <reified B> putUnit(path: String, body: B) {
        val r = send(HttpMethod.Put, path) { contentType(ContentType.Application.Json); setBody(body) }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, errorText(r))
    }
    // A 404 counts as success, so deleting something that no longer exists does not throw.
    suspend fun delete(path: String) {
        val r = send(HttpMethod.Delete, path)
        if (!(r.status.isSuccess() || r.status.value == 404)) throw ApiException(r.status.value, errorText(r))
    }
    /** Request ohne Authorization-Header. */
    @Throws(ApiException::class)
    suspend inline fun <reified B, reified T> postAnon(path: String, body: B): T {
        // Skips send, so there is no bearer header, no refresh and no retry; any failure other
        // than cancellation becomes ApiException(0).
        val r = try { http.post("$baseUrl$path") { contentType(ContentType.Application.Json); setBody(body) } }
        catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.") }
        if (r.status.isSuccess()) return r.body() else throw ApiException(r.status.value, errorText(r))
    }
    @Throws(ApiException::class)
    suspend inline fun <reified B> postAnonUnit(path: String, body: B) {
        val r = try { http.post("$baseUrl$path") { contentType(ContentType.Application.Json); setBody(body) } }
        catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; throw ApiException(0, "Keine Verbindung zum Server.") }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, errorText(r))
    }

    @Throws(ApiException::class)
    suspend fun info(): AppInfo {
        // Sent anonymously like postAnon, so the address can be checked before any login.
        val r = try { http.get("$baseUrl/api/info") }
        catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.") }
        if (r.status.isSuccess()) return r.body<AppInfo>() else throw ApiException(r.status.value, errorText(r))
    }

    suspend fun logout() {
        val refresh = store.get("refresh_token")
        if (refresh != null) {
            // The server's response and any exception are ignored.
            try {
                http.post("$baseUrl/api/auth/logout") {
                    contentType(ContentType.Application.Json)
                    setBody(RefreshRequest(refresh))
                }
            } catch (_: Exception) {
                // Best-effort: lokale Abmeldung gelingt immer
            }
        }
        // Called without a reason, so sessionEnded becomes null and the local token state is
        // cleared even when the server was unreachable.
        clearSession()
    }
}
