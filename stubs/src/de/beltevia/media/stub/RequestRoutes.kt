// Stand-in for the Beltevia media server: requests ("Anfragen": discovering titles in the stand-in
// title database, wishes, quotas, improvement requests) and suggestions ("Vorschläge").
package de.beltevia.media.stub

import kotlinx.serialization.json.JsonObject

// ---- Multipart uploads ---------------------------------------------------------------------------------

class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

fun Call.multipart(): List<Part> {
    val ct = header("Content-Type") ?: badRequest("Multipart-Daten erwartet.")
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1) ?: badRequest("Multipart-Daten erwartet.")
    val data = bytes
    val delim = "--$boundary".toByteArray()
    fun indexOf(pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (k in pattern.indices) if (data[i + k] != pattern[k]) continue@outer
            return i
        }
        return -1
    }
    val parts = mutableListOf<Part>()
    var pos = indexOf(delim, 0)
    while (pos >= 0) {
        var start = pos + delim.size
        if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
        if (start + 1 < data.size && data[start] == '\r'.code.toByte()) start += 2
        val headerEnd = indexOf("\r\n\r\n".toByteArray(), start).takeIf { it >= 0 } ?: break
        val headers = String(data, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
        val next = indexOf("\r\n--$boundary".toByteArray(), headerEnd + 4).takeIf { it >= 0 } ?: break
        val body = data.copyOfRange(headerEnd + 4, next)
        // Parameters may be quoted or not, and may stand in several Content-Disposition values.
        val disp = headers.filter { it.startsWith("Content-Disposition", true) }.joinToString(";") { it.substringAfter(':') }
        fun param(key: String) = Regex("(?:^|;)\\s*$key=(?:\"([^\"]*)\"|([^;]*))").find(disp)?.groupValues?.let { it[1].ifEmpty { it[2].trim() } }
        val name = param("name").orEmpty()
        val filename = param("filename")
        val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        parts += Part(name, filename, type, body)
        pos = next + 2
    }
    return parts
}

/** Keeps the uploaded image of part `file` and returns its id. */
fun Call.storeImageUpload(maxBytes: Int = 5_000_000): String {
    val part = multipart().firstOrNull { it.name == "file" } ?: invalid("file", "Datei fehlt", "missing")
    val type = part.contentType ?: "application/octet-stream"
    if (!type.startsWith("image/")) throw ApiError(415, "Nur Bilder (PNG, JPG) sind erlaubt.")
    if (part.bytes.isEmpty()) badRequest("Die Datei ist leer.")
    if (part.bytes.size > maxBytes) throw ApiError(413, "Das Bild ist zu groß (höchstens ${maxBytes / 1_000_000} MB).")
    val id = randomHex(8)
    val ext = when (type) { "image/png" -> "png"; "image/jpeg", "image/jpg" -> "jpg"; "image/webp" -> "webp"; else -> "bin" }
    val safe = (part.filename ?: "bild.$ext").replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "bild.$ext" }
    store.uploads[id] = Upload(id, part.bytes, type, safe)
    return id
}

// ---- Wishes -----------------------------------------------------------------------------------------------

private val STATUS_LABEL = mapOf("pending" to "offen", "approved" to "angenommen", "declined" to "abgelehnt", "available" to "verfügbar")
val IMPROVEMENTS = setOf("untertitel_de", "untertitel_andere", "ton_de", "ton_original", "qualitaet", "ton_qualitaet", "fehler", "folgen", "sonstiges")

fun Store.quota(u: User): JsonObject {
    val since = now() - wishLimits.days * 86_400_000L
    fun part(type: String, own: Int?, def: Int): JsonObject {
        val limit = (own ?: def).takeIf { it >= 0 }
        val recent = wishes.filter {
            it.userId == u.id && it.counts && !it.autoCreated && it.improvements.isNullOrEmpty() &&
                it.mediaType == type && (parseIso(it.createdAt) ?: 0) >= since
        }
        val next = if (limit != null && recent.size >= limit)
            recent.minOfOrNull { parseIso(it.createdAt) ?: 0 }?.let { iso(it + wishLimits.days * 86_400_000L) } else null
        return obj("used" to recent.size, "limit" to limit, "next_free_at" to next)
    }
    val movie = part("movie", u.wishMovieLimit, wishLimits.movie)
    val series = part("series", u.wishSeriesLimit, wishLimits.series)
    return obj(
        "unlimited" to (u.isAdmin || ((u.wishMovieLimit ?: wishLimits.movie) < 0 && (u.wishSeriesLimit ?: wishLimits.series) < 0)),
        "days" to wishLimits.days, "movie" to movie, "series" to series,
    )
}

/** Seasons of a database series that the library already holds. */
fun Store.availableSeasons(t: ReqTitle): Set<Int> {
    val sid = libraryMatch(t) ?: return emptySet()
    return episodesOf(sid).mapNotNull { it.seasonNumber }.toSet()
}

fun Store.airedSeasons(t: ReqTitle): List<ReqSeasonSeed> = t.seasons.filter { s ->
    s.airDate?.let { runCatching { java.time.LocalDate.parse(it) <= today() }.getOrDefault(false) } ?: false
}

private fun Store.telegram(event: String, w: WishRec) {
    val cfg = if (event == "new") telegram.new else telegram.available
    if (!cfg.enabled || telegram.botToken == null) return
    val text = renderTelegram(cfg.template, w)
    send("telegram", telegram.chatId ?: "telegram", if (event == "new") "Neue Anfrage" else "Verfügbar", text)
}

fun Store.renderTelegram(template: String, w: WishRec): String {
    val values = mapOf(
        "title" to w.title, "year" to (w.year?.toString() ?: ""), "user" to displayNameOf(userById(w.userId)),
        "type" to (if (w.mediaType == "series") "Serie" else "Film"),
        "seasons" to when { w.seasons == null -> "ganze Serie"; w.seasons!!.isEmpty() -> "künftige Staffeln"; else -> w.seasons!!.joinToString(", ") },
        "note" to (w.note ?: ""), "status" to (STATUS_LABEL[w.status] ?: w.status),
    )
    return values.entries.fold(template) { acc, (k, v) -> acc.replace("{$k}", v) }
}

/** Sets the status of a wish and tells its owner. */
fun Store.decide(w: WishRec, status: String, note: String?) {
    w.status = status
    w.decisionNote = note
    w.updatedAt = isoNow()
    val owner = userById(w.userId) ?: return
    val values = mapOf("title" to w.title, "status" to (STATUS_LABEL[status] ?: status), "note" to (note ?: ""))
    if (status == "available") {
        sendTemplate("wish_available", owner, values)
        telegram("available", w)
    } else {
        sendTemplate("wish_decision", owner, values)
    }
}

/** Deletes a wish; with [keepFuture] a series wish stays as the future-seasons subscription only. */
fun Store.deleteWish(w: WishRec, keepFuture: Boolean) {
    if (keepFuture && w.futureSeasons) {
        w.seasons = emptyList()
        w.updatedAt = isoNow()
    } else {
        wishes.remove(w)
    }
}

/** Marks fulfilled wishes and asks for newly aired seasons of subscriptions. */
fun Store.checkWishes(): Pair<Int, Int> {
    var fulfilled = 0
    for (w in wishes.filter { it.status in setOf("pending", "approved") && it.improvements.isNullOrEmpty() }) {
        val t = w.tmdbId?.let { reqTitle(w.mediaType, it) } ?: continue
        val done = if (t.mediaType == "movie") libraryMatch(t) != null else {
            val have = availableSeasons(t)
            val want = w.seasons ?: airedSeasons(t).map { it.number }.filter { it > 0 }
            libraryMatch(t) != null && want.isNotEmpty() && want.all { it in have }
        }
        if (done) { decide(w, "available", null); fulfilled++ }
    }
    var newSeasons = 0
    for (w in wishes.filter { it.futureSeasons && it.mediaType == "series" }.toList()) {
        val t = w.tmdbId?.let { reqTitle("series", it) } ?: continue
        val have = availableSeasons(t)
        val asked = wishes.filter { it.userId == w.userId && it.tmdbId == w.tmdbId && it.mediaType == "series" }
            .flatMap { it.seasons ?: t.seasons.map { s -> s.number } }.toSet()
        val baseline = (w.seasons ?: t.seasons.map { it.number }).maxOrNull() ?: 0
        for (s in airedSeasons(t).filter { it.number > baseline && it.number !in asked && it.number !in have }) {
            wishes += WishRec(
                newId("wunsch"), w.userId, "series", t.tmdbId, t.title, t.year, listOf(s.number),
                status = "pending", autoCreated = true, counts = false, createdAt = isoNow(),
            )
            newSeasons++
        }
    }
    return fulfilled to newSeasons
}

// ---- Database titles ----------------------------------------------------------------------------------

private fun Store.page(c: Call, titles: List<ReqTitle>): JsonObject {
    val size = 20
    val pages = maxOf(1, (titles.size + size - 1) / size)
    val page = (c.qInt("page") ?: 1).coerceIn(1, pages)
    return obj("items" to titles.drop((page - 1) * size).take(size).map { reqItem(it) }, "page" to page, "total_pages" to pages, "total" to titles.size)
}

private val LIST_TITLES = mapOf("beliebt" to "Beliebt", "bestbewertet" to "Am besten bewertet", "neu" to "Neu erschienen", "demnaechst" to "Demnächst")

private fun Store.curated(key: String): List<ReqTitle> {
    val type = key.substringBefore('_', "").takeIf { it == "movie" || it == "series" }
    val list = if (type != null) key.substringAfter('_') else key
    val pool = reqTitles.filter { type == null || it.mediaType == type }
    val today = today().toString()
    return when (list) {
        "beliebt" -> pool.sortedByDescending { it.popularity }
        "bestbewertet" -> pool.filter { it.rating != null }.sortedByDescending { it.rating }
        "neu" -> pool.filter { (it.releaseDate ?: "") <= today && it.releaseDate != null }.sortedByDescending { it.releaseDate }
        "demnaechst" -> pool.filter { (it.releaseDate ?: "") > today }.sortedBy { it.releaseDate }
        else -> notFound("Unbekannte Liste.")
    }
}

private fun Store.reqState(w: WishRec?, u: User) = w?.let { obj("status" to it.status, "mine" to (it.userId == u.id)) }

private fun Store.reqDetail(u: User, t: ReqTitle): JsonObject {
    val libId = libraryMatch(t)
    val aired = airedSeasons(t).map { it.number }
    val have = if (t.mediaType == "series") availableSeasons(t) else emptySet()
    val open = wishes.filter { it.tmdbId == t.tmdbId && it.mediaType == t.mediaType && it.improvements.isNullOrEmpty() }
    val mineFirst = open.sortedBy { if (it.userId == u.id) 0 else 1 }
    val today = today().toString()
    return obj(
        "media_type" to t.mediaType, "tmdb_id" to t.tmdbId, "title" to t.title, "original_title" to t.originalTitle,
        "year" to t.year, "overview" to t.overview, "poster_url" to posterOf(t), "backdrop_url" to backdropOf(t),
        "rating" to t.rating, "genres" to t.genres.mapNotNull { g -> reqGenres.firstOrNull { it.id == g }?.name },
        "library" to libId?.let { obj("id" to it, "partial" to (t.mediaType == "series" && aired.any { n -> n > 0 && n !in have })) },
        "request" to reqState(mineFirst.firstOrNull { it.status != "declined" }, u),
        "tagline" to t.tagline, "certification" to t.certification, "cast" to castJson(t.cast),
        "watch_providers" to t.providers.mapNotNull { p -> providers.firstOrNull { it.id == p } }
            .map { obj("id" to it.id, "name" to it.name, "logo_url" to imageUrl("provider", it.id, "logo")) },
        "related" to reqTitles.filter { it !== t && it.mediaType == t.mediaType && it.genres.any { g -> g in t.genres } }
            .sortedByDescending { it.popularity }.take(10).map { reqItem(it) },
        "my_requests" to open.filter { it.userId == u.id }.map { wishJson(it, u) },
        "runtime" to t.runtime, "director" to t.director, "in_production" to t.inProduction, "trailer_url" to t.trailerUrl,
        "networks" to t.networks, "episode_runtime" to t.episodeRuntime,
        "seasons" to t.seasons.map { s ->
            val covering = mineFirst.firstOrNull { w -> w.status != "declined" && (w.seasons == null || s.number in w.seasons!!) }
            obj(
                "number" to s.number, "name" to seasonName(s.number, s.name), "episode_count" to s.episodeCount,
                "air_date" to s.airDate, "aired" to ((s.airDate ?: "9999") <= today),
                "poster_url" to imageUrl("req", t.tmdbId, "poster"), "available" to (s.number in have),
                "request" to reqState(covering, u),
            )
        },
        "future_request_id" to open.firstOrNull { it.userId == u.id && it.futureSeasons }?.id,
    )
}

private fun Store.ownWish(u: User, id: String) = wishes.firstOrNull { it.id == id && it.userId == u.id } ?: notFound("Anfrage nicht gefunden.")

// ---- Suggestions ----------------------------------------------------------------------------------------

private fun Store.suggestion(id: String) = suggestions.firstOrNull { it.id == id } ?: notFound("Vorschlag nicht gefunden.")

private fun Store.checkSuggestionBody(b: JsonObject): Triple<String, String, String> {
    val area = b.str("area")
    if (suggestionAreas.none { it.id == area }) invalid("area", "Unbekannter Bereich")
    val title = b.str("title").trim()
    val text = b.str("description").trim()
    if (title.isEmpty()) invalid("title", "Der Titel fehlt.")
    if (title.length > 120) invalid("title", "Höchstens 120 Zeichen.")
    if (text.isEmpty()) invalid("description", "Die Beschreibung fehlt.")
    if (text.length > 4000) invalid("description", "Höchstens 4000 Zeichen.")
    return Triple(area, title, text)
}

// ---- Routes -----------------------------------------------------------------------------------------------

internal fun registerRequestRoutes(r: Routes) {
    r.get("/api/wishes/genres") { c ->
        c.requireUser()
        val st = c.store
        val type = c.q("type")
        val used = st.reqTitles.filter { type == null || it.mediaType == type }.flatMap { it.genres }.toSet()
        arr(st.reqGenres.filter { it.id in used }.sortedBy { fold(it.name) }.map { obj("id" to it.id, "name" to it.name) })
    }

    r.get("/api/wishes/discover") { c ->
        c.requireUser()
        val st = c.store
        c.q("list")?.let { return@get st.page(c, st.curated(it)) }
        val type = c.q("type")
        val genre = c.qInt("genre")
        var titles = st.reqTitles.filter { (type == null || it.mediaType == type) && (genre == null || genre in it.genres) }
        titles = when (c.q("sort") ?: "popular") {
            "rating" -> titles.sortedByDescending { it.rating ?: 0.0 }
            "new" -> titles.sortedByDescending { it.releaseDate ?: "" }
            "title" -> titles.sortedBy { fold(it.title) }
            else -> titles.sortedByDescending { it.popularity }
        }
        st.page(c, titles)
    }

    r.get("/api/wishes/search") { c ->
        c.requireUser()
        val st = c.store
        val q = fold(c.q("q")?.trim().orEmpty())
        val type = c.q("type")
        val titles = if (q.isEmpty()) emptyList() else st.reqTitles
            .filter { (type == null || it.mediaType == type) && (fold(it.title).contains(q) || fold(it.originalTitle.orEmpty()).contains(q)) }
            .sortedByDescending { it.popularity }
        st.page(c, titles)
    }

    r.get("/api/requests/lists/{key}") { c ->
        c.requireUser()
        c.store.page(c, c.store.curated(c.p("key")))
    }

    r.get("/api/requests/home") { c ->
        c.requireUser()
        val st = c.store
        val rows = listOf("movie" to "Filme", "series" to "Serien").flatMap { (type, label) ->
            listOf("beliebt", "neu", "demnaechst", "bestbewertet").map { list ->
                val key = "${type}_$list"
                obj("key" to key, "title" to "${LIST_TITLES[list]}: $label", "items" to st.curated(key).take(20).map { st.reqItem(it) })
            }
        }.filter { (it["items"] as kotlinx.serialization.json.JsonArray).isNotEmpty() }
        arr(rows)
    }

    r.get("/api/wishes/title/{kind}/{tmdbId}") { c ->
        val u = c.requireUser()
        val t = c.store.reqTitle(c.p("kind"), c.pInt("tmdbId")) ?: notFound("Titel nicht gefunden.")
        c.store.reqDetail(u, t)
    }

    r.get("/api/wishes") { c ->
        val st = c.store
        val u = c.requireUser()
        arr(st.wishes.filter { it.userId == u.id }.sortedByDescending { it.createdAt }.map { st.wishJson(it, u) })
    }

    r.get("/api/wishes/all") { c ->
        val st = c.store
        val u = c.requireUser()
        val status = c.q("status")?.takeIf { it != "all" }
        val q = c.q("q")?.let { fold(it.trim()) }
        arr(st.wishes.filter { status == null || it.status == status }
            .filter { w ->
                q == null || fold(w.title).contains(q) || fold(displayNameOf(st.userById(w.userId))).contains(q) ||
                    (u.isAdmin && fold(st.userById(w.userId)?.email.orEmpty()).contains(q))
            }
            .sortedByDescending { it.createdAt }.map { st.wishJson(it, u) })
    }

    r.get("/api/wishes/quota") { c -> c.store.quota(c.requireUser()) }

    r.get("/api/wishes/users") { c ->
        c.requireAdmin()
        arr(c.store.users.sortedBy { it.email.lowercase() }.map { obj("id" to it.id, "email" to it.email, "is_active" to it.isActive, "display_name" to it.displayName) })
    }

    r.post("/api/wishes") { c ->
        val st = c.store
        val u = c.requireUser()
        val b = c.body
        val type = b.str("media_type")
        if (type != "movie" && type != "series") invalid("media_type", "movie oder series")
        val t = st.reqTitle(type, b.int("tmdb_id")) ?: notFound("Titel nicht gefunden.")
        val forId = b.strOrNull("for_user_id")
        val owner = if (forId != null && forId != u.id) {
            if (!u.isAdmin) throw ApiError(403, "Nur Admins können für andere anfragen.")
            st.userById(forId) ?: notFound("Nutzer nicht gefunden.")
        } else u
        val future = b.boolOrNull("future_seasons") ?: false
        val seasons = if (type == "series") b.intList("seasons")?.distinct()?.sorted() else null
        seasons?.firstOrNull { n -> t.seasons.none { it.number == n } }?.let { invalid("seasons", "Staffel $it gibt es nicht") }
        if (type == "series" && seasons != null && seasons.isEmpty() && !future) invalid("seasons", "Keine Staffel gewählt")
        if (type == "movie" && st.libraryMatch(t) != null) throw ApiError(409, "„${t.title}“ ist schon in der Bibliothek.")
        if (type == "series" && seasons != null && seasons.isNotEmpty() && seasons.all { it in st.availableSeasons(t) })
            throw ApiError(409, "Diese Staffeln sind schon in der Bibliothek.")
        val open = st.wishes.filter { it.userId == owner.id && it.tmdbId == t.tmdbId && it.mediaType == type && it.status in setOf("pending", "approved") && it.improvements.isNullOrEmpty() }
        val dup = if (type == "movie") open.isNotEmpty() else open.any { w ->
            w.seasons == null || (seasons != null && seasons.isNotEmpty() && seasons.all { it in w.seasons!! }) || (seasons?.isEmpty() == true && w.futureSeasons)
        }
        if (dup) throw ApiError(409, if (owner.id == u.id) "Du hast „${t.title}“ schon angefragt." else "${owner.email} hat „${t.title}“ schon angefragt.")
        val counts = owner.id == u.id
        if (counts && !u.isAdmin) {
            val part = st.quota(u)[type] as JsonObject
            val used = (part["used"] as kotlinx.serialization.json.JsonPrimitive).content.toInt()
            val limit = (part["limit"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull()
            if (limit != null && used >= limit) {
                val next = (part["next_free_at"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                throw ApiError(429, "Grenze erreicht: höchstens $limit ${if (type == "movie") "Filme" else "Serien"} in ${st.wishLimits.days} Tagen." +
                    (next?.let { " Wieder möglich ab ${it.take(10).split('-').reversed().joinToString(".")}." } ?: ""))
            }
        }
        val w = WishRec(
            st.newId("wunsch"), owner.id, type, t.tmdbId, t.title, t.year, seasons, future && type == "series",
            note = b.strOrNull("note")?.trim()?.ifEmpty { null }, counts = counts, createdAt = st.isoNow(), createdBy = u.id,
        )
        st.wishes += w
        st.telegram("new", w)
        st.wishJson(w, u)
    }

    r.patch("/api/wishes/{id}") { c ->
        val st = c.store
        val u = c.requireUser()
        val w = st.ownWish(u, c.p("id"))
        if (w.mediaType != "series") badRequest("Nur Serien haben künftige Staffeln.")
        w.futureSeasons = c.body.bool("future_seasons")
        w.updatedAt = st.isoNow()
        st.wishJson(w, u)
    }

    r.delete("/api/wishes/{id}") { c ->
        val u = c.requireUser()
        val w = c.store.ownWish(u, c.p("id"))
        c.store.deleteWish(w, c.qBool("keep_future") == true)
        null
    }

    r.get("/api/wishes/improve/open") { c ->
        val st = c.store
        c.requireUser()
        val videoId = c.q("video_id")
        val seriesId = c.q("series_id")
        arr(st.wishes.filter { w ->
            w.status in setOf("pending", "approved") && !w.improvements.isNullOrEmpty() &&
                ((videoId != null && w.videoId == videoId) || (seriesId != null && w.seriesId == seriesId))
        }.flatMap { it.improvements!! }.distinct())
    }

    r.post("/api/wishes/improve") { c ->
        val st = c.store
        val u = c.requireUser()
        val b = c.body
        val kinds = b.strList("improvements")?.distinct() ?: invalid("improvements", "Feld fehlt", "missing")
        if (kinds.isEmpty()) invalid("improvements", "Bitte mindestens eine Verbesserung wählen.")
        kinds.firstOrNull { it !in IMPROVEMENTS }?.let { invalid("improvements", "Unbekannt: $it") }
        val note = b.strOrNull("note")?.trim()?.ifEmpty { null }
        if ("sonstiges" in kinds && note == null) invalid("note", "Bei „Sonstiges“ bitte beschreiben, was fehlt.")
        if ((note?.length ?: 0) > 500) invalid("note", "Höchstens 500 Zeichen.")
        val seriesId = b.strOrNull("series_id")
        val videoId = b.strOrNull("video_id")
        val w = when {
            seriesId != null -> st.requireSeries(u, seriesId).let { s ->
                WishRec(st.newId("wunsch"), u.id, "series", s.tmdbId, s.title, s.year, seriesId = s.id)
            }
            videoId != null -> st.requireVideo(u, videoId).let { v ->
                if ("folgen" in kinds) invalid("improvements", "„Fehlende Folgen“ gibt es nur bei Serien.")
                WishRec(st.newId("wunsch"), u.id, "movie", v.tmdbId, v.title, v.year, videoId = v.id)
            }
            else -> invalid("video_id", "video_id oder series_id fehlt", "missing")
        }
        w.improvements = kinds
        w.note = note
        w.counts = false
        w.createdBy = u.id
        w.createdAt = st.isoNow()
        st.wishes += w
        st.telegram("new", w)
        st.wishJson(w, u)
    }

    // ---- Suggestions --------------------------------------------------------------------------------

    r.get("/api/suggestions/meta") { c ->
        val st = c.store
        val u = c.requireUser()
        obj(
            "areas" to st.suggestionAreas.map { obj("id" to it.id, "label" to it.label) },
            "statuses" to st.suggestionStatuses.map { obj("id" to it.id, "label" to it.label) },
            "display_name" to u.displayName,
        )
    }

    r.get("/api/suggestions") { c ->
        val st = c.store
        val u = c.requireUser()
        val area = c.q("area")
        val mine = c.qBool("mine") == true
        var list = st.suggestions.filter { (area == null || it.area == area) && (!mine || it.userId == u.id) }
            .sortedByDescending { it.createdAt }
        if (c.q("sort") == "votes") list = list.sortedByDescending { it.votes.size }
        arr(list.map { st.suggestionJson(it, u) })
    }

    r.put("/api/suggestions/display-name") { c ->
        val u = c.requireUser()
        val name = c.body.strOrNull("display_name")?.trim()?.ifEmpty { null }
        if ((name?.length ?: 0) > 40) invalid("display_name", "Höchstens 40 Zeichen.")
        if (name != null && c.store.users.any { it.id != u.id && it.displayName.equals(name, true) })
            throw ApiError(409, "Diesen Namen nutzt schon jemand.")
        u.displayName = name
        obj("display_name" to u.displayName)
    }

    r.post("/api/suggestions") { c ->
        val st = c.store
        val u = c.requireUser()
        if (u.displayName == null) badRequest("Bitte zuerst einen Anzeigenamen festlegen.")
        val (area, title, text) = st.checkSuggestionBody(c.body)
        val s = SuggestionRec(st.newId("vorschlag"), u.id, area, title, text, st.suggestionStatuses.firstOrNull()?.id ?: "neu", createdAt = st.isoNow())
        st.suggestions += s
        st.suggestionJson(s, u)
    }

    r.patch("/api/suggestions/{id}") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.suggestion(c.p("id"))
        if (s.userId != u.id) throw ApiError(403, "Das ist nicht dein Vorschlag.")
        if (s.status != (st.suggestionStatuses.firstOrNull()?.id ?: "neu")) throw ApiError(403, "Der Vorschlag ist schon in Bearbeitung und kann nicht mehr geändert werden.")
        val (area, title, text) = st.checkSuggestionBody(c.body)
        s.area = area; s.title = title; s.description = text
        st.suggestionJson(s, u)
    }

    r.delete("/api/suggestions/{id}") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.suggestion(c.p("id"))
        if (s.userId != u.id && !u.isAdmin) throw ApiError(403, "Das ist nicht dein Vorschlag.")
        st.suggestions.remove(s)
        null
    }

    r.post("/api/suggestions/{id}/image") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.suggestion(c.p("id"))
        if (s.userId != u.id) throw ApiError(403, "Das ist nicht dein Vorschlag.")
        s.imageId?.let { st.uploads.remove(it) }
        s.imageId = c.storeImageUpload()
        st.suggestionJson(s, u)
    }

    r.delete("/api/suggestions/{id}/image") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.suggestion(c.p("id"))
        if (s.userId != u.id && !u.isAdmin) throw ApiError(403, "Das ist nicht dein Vorschlag.")
        val id = s.imageId ?: notFound("Kein Bild.")
        st.uploads.remove(id)
        s.imageId = null
        null
    }

    r.post("/api/suggestions/{id}/vote") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.suggestion(c.p("id"))
        if (s.userId == u.id) badRequest("Für eigene Vorschläge kann man nicht stimmen.")
        if (u.id !in s.votes) s.votes += u.id
        st.suggestionJson(s, u)
    }

    r.delete("/api/suggestions/{id}/vote") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.suggestion(c.p("id"))
        s.votes.remove(u.id)
        st.suggestionJson(s, u)
    }
}
