// Stand-in for the Beltevia media server: the real server can't be had here, so this small
// in-memory server (stubs/) answers every call the app makes. Tests start it in-process on a free
// port; `main` starts it on its own (port from args[0], STUB_PORT or 8765).
package de.beltevia.media.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The stand-in server. [port] 0 picks a free port; [seed] is the JSON file the state starts from. */
class StubServer(port: Int = 0, seed: File = File("stubs/seed.json")) {
    private val requestedPort = port
    val store: Store = Store.load(seed)
    val events = Events()
    private val routes = Routes()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Print one line per request to stdout. */
    @Volatile var log: Boolean = false

    val port: Int get() = http?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        registerAuthRoutes(routes)
        registerCatalogRoutes(routes)
        registerPlayRoutes(routes)
        registerRequestRoutes(routes)
        registerAdminRoutes(routes)
    }

    fun start(): StubServer {
        check(http == null) { "läuft schon" }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 64)
        val n = AtomicInteger()
        val executor = Executors.newCachedThreadPool(ThreadFactory { r ->
            Thread(r, "stub-http-${n.incrementAndGet()}").apply { isDaemon = true }
        })
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server
        pool = executor
        return this
    }

    fun stop() {
        events.close()
        http?.stop(0)
        pool?.shutdownNow()
        http = null
        pool = null
    }

    // ---- Helpers for tests -------------------------------------------------------------------

    /** Moves the server's clock forward (tokens, codes and sessions expire by it). */
    fun advanceClock(seconds: Long) = synchronized(store) { store.offsetMillis += seconds * 1000 }

    /** The current authenticator code of a user with two-factor login set up. */
    fun totpCode(email: String): String = synchronized(store) {
        val u = store.userByEmail(email) ?: error("kein Nutzer $email")
        Totp.code(u.totpSecret ?: error("$email hat keine Zwei-Faktor-Anmeldung"), store.now())
    }

    /** Mails and Telegram messages the server would have sent. */
    val outbox: List<OutMail> get() = store.outbox.toList()

    // ---- Dispatch ----------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val call = Call(ex, this)
        try {
            val match = routes.match(call.method, call.path)
            if (match == null) {
                if (routes.pathKnown(call.path)) throw ApiError(405, "Methode nicht erlaubt.")
                throw ApiError(404, "Nicht gefunden.")
            }
            val (route, params) = match
            call.params = params
            if (route.locked) synchronized(store) { run(route, call) } else run(route, call)
            if (call.method != "GET" && !route.quiet && call.status in 200..299) events.changed()
        } catch (e: ApiError) {
            call.fail(e.status, e.detail)
        } catch (e: SerializationException) {
            call.fail(422, JsonPrimitive("Ungültiges JSON: ${e.message}"))
        } catch (e: IOException) {
            // Client has gone away.
        } catch (e: Exception) {
            e.printStackTrace()
            call.fail(500, JsonPrimitive("Interner Fehler im Stand-in-Server: $e"))
        } finally {
            if (log) println("[stub] ${call.method} ${ex.requestURI} → ${call.status}")
            try { ex.close() } catch (_: Exception) {}
        }
    }

    private fun run(route: Route, call: Call) {
        val result = route.handler(call)
        if (!call.responded) call.json(result ?: obj("ok" to true))
    }
}

/** Starts the stand-in server and blocks. Port: args[0], else STUB_PORT, else 8765. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getenv("STUB_PORT")?.toIntOrNull() ?: 8765
    val seed = File(args.getOrNull(1) ?: System.getenv("STUB_SEED") ?: "stubs/seed.json")
    val server = StubServer(port, seed)
    server.log = true
    server.store.echoOutbox = true
    server.start()
    println("Beltevia-Stand-in-Server läuft auf ${server.baseUrl} (Daten: ${seed.path}). Beenden mit Strg+C.")
    Thread.currentThread().join()
}

// ---- Errors --------------------------------------------------------------------------------------

/** Ends a request with [status] and `{"detail": detail}`. */
class ApiError(val status: Int, val detail: JsonElement) : RuntimeException(detail.toString()) {
    constructor(status: Int, detail: String) : this(status, JsonPrimitive(detail))
}

fun notFound(what: String = "Nicht gefunden."): Nothing = throw ApiError(404, what)
fun badRequest(what: String): Nothing = throw ApiError(400, what)

/** FastAPI-style validation error for one body field. */
fun invalid(field: String, msg: String, type: String = "value_error"): Nothing =
    throw ApiError(422, JsonArray(listOf(obj("loc" to listOf("body", field), "msg" to msg, "type" to type))))

// ---- Routing -------------------------------------------------------------------------------------

class Route(
    val method: String,
    val parts: List<String>,
    /** Runs under the store lock (all but streams). */
    val locked: Boolean,
    /** A successful call is not announced on the event stream. */
    val quiet: Boolean,
    val handler: (Call) -> JsonElement?,
)

class Routes {
    private val list = mutableListOf<Route>()

    fun add(method: String, path: String, locked: Boolean = true, quiet: Boolean = false, handler: (Call) -> JsonElement?) {
        list += Route(method, path.trim('/').split('/'), locked, quiet, handler)
    }
    fun get(path: String, locked: Boolean = true, handler: (Call) -> JsonElement?) = add("GET", path, locked, true, handler)
    fun post(path: String, quiet: Boolean = false, locked: Boolean = true, handler: (Call) -> JsonElement?) = add("POST", path, locked, quiet, handler)
    fun put(path: String, quiet: Boolean = false, handler: (Call) -> JsonElement?) = add("PUT", path, true, quiet, handler)
    fun patch(path: String, quiet: Boolean = false, handler: (Call) -> JsonElement?) = add("PATCH", path, true, quiet, handler)
    fun delete(path: String, quiet: Boolean = false, handler: (Call) -> JsonElement?) = add("DELETE", path, true, quiet, handler)

    private fun params(route: Route, segs: List<String>): Map<String, String>? {
        if (route.parts.size != segs.size) return null
        val out = HashMap<String, String>()
        for (i in segs.indices) {
            val p = route.parts[i]
            if (p.startsWith("{")) out[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return out
    }

    /** The matching route with the most literal segments. */
    fun match(method: String, path: String): Pair<Route, Map<String, String>>? {
        val segs = path.trim('/').split('/')
        return list.asSequence().filter { it.method == method }
            .mapNotNull { r -> params(r, segs)?.let { r to it } }
            .maxByOrNull { (r, _) -> r.parts.count { !it.startsWith("{") } }
    }

    fun pathKnown(path: String): Boolean {
        val segs = path.trim('/').split('/')
        return list.any { params(it, segs) != null }
    }
}

// ---- One request ---------------------------------------------------------------------------------

class Call(val ex: HttpExchange, val server: StubServer) {
    val store: Store get() = server.store
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    var params: Map<String, String> = emptyMap()
    var status = 0
        private set
    val responded get() = status != 0

    val query: Map<String, List<String>> by lazy {
        val raw = ex.requestURI.rawQuery ?: return@lazy emptyMap()
        raw.split('&').filter { it.isNotEmpty() }.map { part ->
            val i = part.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) part else part.substring(0, i), Charsets.UTF_8)
            val v = if (i < 0) "" else URLDecoder.decode(part.substring(i + 1), Charsets.UTF_8)
            k to v
        }.groupBy({ it.first }, { it.second })
    }

    fun p(name: String): String = params[name] ?: error("kein Pfadparameter $name")
    fun pInt(name: String): Int = p(name).toIntOrNull() ?: notFound()
    /** Query value; empty counts as absent. */
    fun q(name: String): String? = query[name]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun qAll(name: String): List<String> = query[name].orEmpty().flatMap { it.split(',') }.filter { it.isNotEmpty() }
    fun qInt(name: String): Int? = q(name)?.let { it.toIntOrNull() ?: throw ApiError(422, "$name: keine Zahl") }
    fun qLong(name: String): Long? = q(name)?.let { it.toLongOrNull() ?: throw ApiError(422, "$name: keine Zahl") }
    fun qBool(name: String): Boolean? = q(name)?.let { it.equals("true", true) || it == "1" }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }

    /** The body as JSON; an empty body counts as `{}`. The Content-Type is not insisted on. */
    val bodyElement: JsonElement by lazy {
        val text = bytes.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
    }
    val body: JsonObject get() = bodyElement as? JsonObject ?: throw ApiError(422, "JSON-Objekt erwartet.")

    // ---- Auth --------------------------------------------------------------------------------

    private val bearer: String? by lazy {
        header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    }
    val user: User? by lazy { bearer?.let { store.userForAccessToken(it) } }

    fun requireUser(): User {
        val u = user ?: throw ApiError(401, if (bearer == null) "Nicht angemeldet." else "Sitzung abgelaufen.")
        u.lastActivity = store.isoNow()
        return u
    }

    fun requireAdmin(): User {
        val u = requireUser()
        if (!u.isAdmin) throw ApiError(403, "Nur für Admins.")
        return u
    }

    // ---- Responses ---------------------------------------------------------------------------

    fun send(status: Int, bytes: ByteArray, contentType: String, headers: Map<String, String> = emptyMap()) {
        this.status = status
        ex.responseHeaders.set("Content-Type", contentType)
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (method == "HEAD") {
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** Starts a response whose body is written afterwards (length -1 = chunked). */
    fun open(status: Int, contentType: String, length: Long, headers: Map<String, String> = emptyMap()): OutputStream {
        this.status = status
        ex.responseHeaders.set("Content-Type", contentType)
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(status, if (length < 0) 0 else length)
        return ex.responseBody
    }

    fun json(el: JsonElement, status: Int = 200) =
        send(status, JsonCodec.encodeToString(JsonElement.serializer(), el).toByteArray(), "application/json; charset=utf-8")

    fun text(s: String, contentType: String = "text/plain; charset=utf-8", status: Int = 200) =
        send(status, s.toByteArray(), contentType)

    fun fail(status: Int, detail: JsonElement) {
        if (responded) return
        try { json(obj("detail" to detail), status) } catch (_: IOException) { this.status = status }
    }
}

/** Output encoder: nulls are written out (the client treats them as absent). */
val JsonCodec = Json { encodeDefaults = true; explicitNulls = true; prettyPrint = false }

// ---- Event stream ---------------------------------------------------------------------------------

/** `GET /api/events`: every change is told to all listeners as `event: change`. */
class Events {
    private val lock = Object()
    private var counter = 0L
    @Volatile private var closed = false
    /** Keep-alive comment interval; the client's socket times out after 70 s. */
    @Volatile var keepAliveMillis: Long = 25_000

    val changes: Long get() = synchronized(lock) { counter }

    fun changed() = synchronized(lock) { counter++; lock.notifyAll() }

    fun close() {
        closed = true
        synchronized(lock) { lock.notifyAll() }
    }

    /** Writes the stream until the client goes or the server stops. */
    fun stream(out: OutputStream) {
        var seen = changes
        out.write(": verbunden\n\n".toByteArray()); out.flush()
        while (!closed) {
            val now = synchronized(lock) {
                if (counter == seen && !closed) lock.wait(keepAliveMillis)
                counter
            }
            if (closed) break
            if (now != seen) {
                seen = now
                out.write("event: change\ndata: $now\n\n".toByteArray())
            } else {
                out.write(": ping\n\n".toByteArray())
            }
            out.flush()
        }
    }
}

// ---- JSON helpers ----------------------------------------------------------------------------------

/** Any Kotlin value (String, Number, Boolean, null, List, Map, JsonElement) as JSON. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to j(x) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    is Array<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(linkedMapOf(*pairs.map { it.first to j(it.second) }.toTypedArray()))
fun arr(items: Iterable<Any?>): JsonArray = JsonArray(items.map { j(it) })

private fun JsonObject.prim(k: String): JsonPrimitive? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }

fun JsonObject.has(k: String): Boolean = containsKey(k)
fun JsonObject.isNull(k: String): Boolean = this[k] == null || this[k] is JsonNull
fun JsonObject.str(k: String): String =
    prim(k)?.takeIf { it.isString }?.content ?: invalid(k, "Feld fehlt oder ist kein Text", "missing")
fun JsonObject.strOrNull(k: String): String? = prim(k)?.content
fun JsonObject.bool(k: String): Boolean = prim(k)?.booleanOrNull ?: invalid(k, "Feld fehlt oder ist kein Wahrheitswert", "missing")
fun JsonObject.boolOrNull(k: String): Boolean? = prim(k)?.let { it.booleanOrNull ?: invalid(k, "kein Wahrheitswert") }
fun JsonObject.int(k: String): Int = prim(k)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() } ?: invalid(k, "Feld fehlt oder ist keine Zahl", "missing")
fun JsonObject.intOrNull(k: String): Int? = prim(k)?.let { it.intOrNull ?: it.content.toIntOrNull() ?: invalid(k, "keine ganze Zahl") }
fun JsonObject.longOrNull(k: String): Long? = prim(k)?.let { it.longOrNull ?: invalid(k, "keine ganze Zahl") }
fun JsonObject.double(k: String): Double = prim(k)?.doubleOrNull ?: invalid(k, "Feld fehlt oder ist keine Zahl", "missing")
fun JsonObject.doubleOrNull(k: String): Double? = prim(k)?.let { it.doubleOrNull ?: invalid(k, "keine Zahl") }
fun JsonObject.strList(k: String): List<String>? = (this[k] as? JsonArray)?.map { it.jsonPrimitive.content }
fun JsonObject.intList(k: String): List<Int>? = (this[k] as? JsonArray)?.map { it.jsonPrimitive.intOrNull ?: invalid(k, "Liste ganzer Zahlen erwartet") }
