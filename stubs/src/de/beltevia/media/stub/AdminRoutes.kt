// Stand-in for the Beltevia media server: the admin area — activity and commands, jobs, libraries,
// genres, users, mails and their templates, settings, metadata and identification, images, intro
// and credits markers, requests, suggestions and branding.
package de.beltevia.media.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ---- Mail rendering ----------------------------------------------------------------------------------

/** Turns the template markup into plain text (the outbox keeps text mails). */
fun markupToText(s: String): String = s
    .replace(Regex("<link\\s+([^>]+)>(.*?)</link>", RegexOption.DOT_MATCHES_ALL)) { "${it.groupValues[2]} (${it.groupValues[1].trim()})" }
    .replace(Regex("</?(b|i|u|mitte|gross|klein)>"), "")
    .replace(Regex("<farbe\\s+[^>]*>|</farbe>"), "")

fun renderMail(t: MailText, layout: MailLayoutRec, values: Map<String, String>): Pair<String, String> {
    fun fill(s: String) = values.entries.fold(s) { acc, (k, v) -> acc.replace("{$k}", v) }
    val body = StringBuilder()
    if (layout.header.isNotBlank()) body.append(markupToText(fill(layout.header))).append("\n\n")
    body.append(markupToText(fill(t.text)))
    if (t.button.isNotBlank() && values["link"] != null) body.append("\n\n[").append(fill(t.button)).append("] ").append(values["link"])
    if (layout.footer.isNotBlank()) body.append("\n\n-- \n").append(markupToText(fill(layout.footer)))
    return fill(t.subject) to body.toString()
}

private val SAMPLE_VALUES = mapOf(
    "user" to "Max Muster", "email" to "max@example.org", "code" to "123456", "minutes" to "10",
    "link" to "https://medien.example/link", "title" to "Der lange Winter", "status" to "angenommen",
    "note" to "Kommt nächste Woche.", "reply" to "Danke für die Idee!", "year" to "2021",
)

private fun mailTextJson(t: MailText) = obj("subject" to t.subject, "text" to t.text, "button" to t.button)
private fun layoutJson(l: MailLayoutRec) = obj("header" to l.header, "footer" to l.footer, "accent" to l.accent, "logo" to l.logo)

private fun Store.mailCatalog() = obj(
    "layout" to layoutJson(mailLayout), "layout_default" to layoutJson(mailLayoutDefault),
    "has_logo" to (branding.firstOrNull { it.slot == "mail_logo" }?.uploadId != null),
    "templates" to mailTemplates.map { t ->
        val cur = t.current ?: t.default
        obj(
            "key" to t.key, "name" to t.name, "description" to t.description, "placeholders" to t.placeholders,
            "has_link" to t.hasLink, "default" to mailTextJson(t.default),
            "subject" to cur.subject, "text" to cur.text, "button" to cur.button,
        )
    },
)

private fun readLayout(o: JsonObject?): MailLayoutRec? {
    o ?: return null
    val l = MailLayoutRec(o.strOrNull("header") ?: "", o.strOrNull("footer") ?: "", o.strOrNull("accent") ?: "", o.strOrNull("logo") ?: "an")
    if (l.header.length > 80) invalid("layout.header", "Höchstens 80 Zeichen.")
    if (l.footer.length > 1000) invalid("layout.footer", "Höchstens 1000 Zeichen.")
    if (!Regex("#[0-9a-fA-F]{6}").matches(l.accent)) invalid("layout.accent", "Farbe als #rrggbb.")
    if (l.logo != "an" && l.logo != "aus") invalid("layout.logo", "an oder aus")
    return l
}

private fun readText(o: JsonObject, where: String): MailText {
    val t = MailText(o.strOrNull("subject") ?: "", o.strOrNull("text") ?: "", o.strOrNull("button") ?: "")
    if (t.subject.isBlank()) invalid("$where.subject", "Der Betreff fehlt.")
    if (t.subject.length > 300) invalid("$where.subject", "Höchstens 300 Zeichen.")
    if (t.text.length > 10_000) invalid("$where.text", "Höchstens 10000 Zeichen.")
    if (t.button.length > 80) invalid("$where.button", "Höchstens 80 Zeichen.")
    return t
}

private fun sameText(a: MailText, b: MailText) = a.subject == b.subject && a.text == b.text && a.button == b.button

// ---- Helpers -------------------------------------------------------------------------------------------------

private fun Store.adminVideoJson(v: Video): JsonObject {
    val s = v.seriesId?.let { seriesById(it) }
    val lib = (if (s != null) librariesOf(s.id) else librariesOf(v.id)).firstOrNull()
    return obj(
        "id" to v.id, "title" to v.title, "original_title" to v.originalTitle, "sort_title" to v.sortTitle,
        "description" to v.description, "year" to v.year, "media_type" to v.mediaType,
        "series_id" to v.seriesId, "series_title" to s?.title, "season_number" to v.seasonNumber,
        "episode_number" to v.episodeNumber, "library_id" to lib?.id, "library_name" to lib?.name,
        "poster_url" to (s?.let { posterOf(it) } ?: posterOf(v)), "backdrop_url" to backdropOf(v),
        "still_url" to if (v.mediaType == "episode") stillOf(v) else null,
        "status" to v.status, "metadata_locked" to v.metadataLocked, "tmdb_id" to v.tmdbId, "imdb_id" to v.imdbId,
        "file_path" to (v.filePath ?: "/medien/${v.id}.${v.container}"), "duration_seconds" to v.durationSeconds,
        "added_at" to v.addedAt, "genres" to genreNames(v.genres),
    )
}

private fun Store.seriesAdminJson(s: Series): JsonObject {
    val lib = librariesOf(s.id).firstOrNull()
    return obj(
        "id" to s.id, "title" to s.title, "year" to s.year, "folder_path" to s.folderPath, "library_name" to lib?.name,
        "tvdb_id" to s.tvdbId, "status" to s.status, "poster_url" to posterOf(s),
        "episode_count" to episodesOf(s.id).size, "season_count" to seasonsOf(s.id).count { it.number > 0 },
    )
}

private fun Store.seasonEditJson(season: Season) = obj(
    "id" to season.id, "series_id" to season.seriesId, "number" to season.number, "name" to season.name,
    "description" to season.description, "year" to season.year, "poster_url" to posterOf(season),
    "episode_count" to episodesOf(season.seriesId).count { it.seasonNumber == season.number },
)

private fun Store.seriesEditJson(s: Series) = obj(
    "id" to s.id, "title" to s.title, "original_title" to s.originalTitle, "sort_title" to s.sortTitle,
    "description" to s.description, "production_year" to s.year, "poster_url" to posterOf(s),
    "backdrop_url" to backdropOf(s), "logo_url" to logoOf(s), "genres" to genreNames(s.genres),
    "cast" to castJson(s.cast), "metadata_locked" to s.metadataLocked, "tvdb_id" to s.tvdbId, "tmdb_id" to s.tmdbId,
    "status" to s.status, "seasons" to seasonsOf(s.id).map { seasonEditJson(it) },
)

private fun Store.segEpisode(e: Video) = obj(
    "id" to e.id, "title" to e.title, "episode_number" to e.episodeNumber, "season_number" to e.seasonNumber,
    "duration_seconds" to e.durationSeconds, "intro_start" to e.introStart, "intro_end" to e.introEnd,
    "credits_start" to e.creditsStart, "recap_start" to e.recapStart, "recap_end" to e.recapEnd,
    "preview_start" to e.previewStart, "preview_end" to e.previewEnd, "source" to e.segmentsSource,
    "locked" to e.segmentsLocked, "checked_at" to e.segmentsCheckedAt, "suspicious" to e.suspicious,
    "compound" to "S%02dE%02d".format(e.seasonNumber ?: 0, e.episodeNumber ?: 0),
)

private fun Store.seriesSegments(s: Series) = obj(
    "series_id" to s.id, "title" to s.title, "locked" to s.segmentsLocked,
    "seasons" to seasonsOf(s.id).map { season ->
        obj(
            "id" to season.id, "number" to season.number, "name" to seasonName(season.number, season.name),
            "locked" to season.segmentsLocked,
            "episodes" to episodesOf(s.id).filter { it.seasonNumber == season.number }.map { segEpisode(it) },
        )
    },
)

/** What the detection finds: intro after the recap, credits at the end. */
private fun Store.detect(e: Video) {
    val s = e.seriesId?.let { seriesById(it) } ?: return
    if (e.segmentsLocked || s.segmentsLocked || seasons.any { it.seriesId == s.id && it.number == e.seasonNumber && it.segmentsLocked }) return
    val start = e.recapEnd ?: if (e.durationSeconds < 600) 0.0 else 30.0
    e.introStart = start
    e.introEnd = start + s.introLength
    e.creditsStart = (e.durationSeconds - s.creditsLength).coerceAtLeast(start + s.introLength)
    e.segmentsSource = "erkannt"
    e.segmentsCheckedAt = isoNow()
    e.suspicious = if (e.durationSeconds < s.introLength + s.creditsLength + 60) "Folge sehr kurz" else null
}

private fun Store.localGenreIds(reqIds: List<Int>): List<String> = reqIds.mapNotNull { id ->
    val rg = reqGenres.firstOrNull { it.id == id } ?: return@mapNotNull null
    (genres.firstOrNull { fold(it.name) == fold(rg.name) || (rg.en != null && it.en.equals(rg.en, true)) }
        ?: Genre(newId("genre"), rg.name, rg.en).also { genres += it }).id
}

private fun imageCandidates(kind: String, id: String, types: List<String>) = JsonObject(types.associateWith { type ->
    j(listOf("tmdb" to "de", "fanart" to "en", "tvdb" to null).mapIndexed { n, (source, lang) ->
        val url = imageUrl("candidate", "$kind-$id-$type-$n", type)
        obj("source" to source, "url" to url, "thumb" to url, "language" to lang)
    })
})

private fun Call.requireUserId(id: String) = store.userById(id) ?: notFound("Nutzer nicht gefunden.")

// ---- Routes ------------------------------------------------------------------------------------------------

internal fun registerAdminRoutes(r: Routes) {
    // ---- Activity ---------------------------------------------------------------------------------------
    r.get("/api/admin/activity") { c ->
        val st = c.store
        c.requireAdmin()
        st.sweepPlayback()
        val active = st.playbacks.values.filter { it.endedAt == null }.sortedBy { it.startedAt }
        val hls = st.streams.values.filter { it.mode == "hls" }
        val referenced = active.mapNotNull { it.sessionId }.toSet()
        val rt = Runtime.getRuntime()
        val server = obj(
            "load" to listOf(0.2 + 0.9 * hls.size, 0.15 + 0.7 * hls.size, 0.1 + 0.5 * hls.size),
            "cpus" to rt.availableProcessors(),
            "memory" to obj("total" to rt.maxMemory(), "available" to rt.maxMemory() - rt.totalMemory() + rt.freeMemory()),
            "gpu" to st.settings.gpu?.let { obj("name" to it, "util" to minOf(100, 12 * hls.size), "encoder" to minOf(100, 20 * hls.size),
                "decoder" to minOf(100, 15 * hls.size), "memory_used" to 300 + 250 * hls.size, "memory_total" to 8192, "temperature" to 45 + 5 * hls.size) },
            "transcodes" to hls.size, "streams" to active.size,
            "bandwidth" to active.sumOf { it.bitrate ?: 0L }, "max_transcodes" to st.settings.maxTranscodes,
        )
        val orphans = hls.filter { it.id !in referenced }.map { s ->
            val v = st.video(s.videoId)
            val state = st.transcodeState(s, null)
            val ready = (state["ready_until"] as JsonPrimitive).content.toDouble()
            val finished = (state["finished"] as JsonPrimitive).content.toBoolean()
            obj(
                "sid" to s.id, "video" to "H.264 ${s.qualityLabel}", "audio" to (v?.audio?.getOrNull(s.audioIndex)?.let { "AAC ${channelsLabel(minOf(2, it.channels))}" } ?: "AAC"),
                "pipeline" to (if (st.settings.gpu != null) "GPU" else "Software"), "quality" to s.qualityLabel,
                "speed" to if (finished) null else 10.0, "fps" to if (finished) null else 250.0, "finished" to finished,
                "ahead" to ready - s.offset, "throttled" to false, "last_access" to (st.now() - s.lastAccess) / 1000.0,
                "title" to v?.title, "email" to st.userById(s.userId)?.email,
            )
        }
        val dayAgo = st.now() - 24 * 3600_000L
        obj(
            "server" to server,
            "sessions" to active.map { st.playSessionJson(it) },
            "orphan_transcodes" to orphans,
            "recent" to st.playbacks.values.filter { it.endedAt != null && it.endedAt!! >= dayAgo }
                .sortedByDescending { it.endedAt }.map { st.playSessionJson(it) },
        )
    }

    r.post("/api/admin/activity/{playId}/command") { c ->
        val st = c.store
        c.requireAdmin()
        st.sweepPlayback()
        val p = st.playbacks[c.p("playId")]?.takeIf { it.endedAt == null } ?: notFound("Diese Wiedergabe läuft nicht mehr.")
        val action = c.body.str("action")
        if (action !in setOf("pause", "resume", "stop", "message")) invalid("action", "pause, resume, stop oder message")
        val message = c.body.strOrNull("message")?.trim()?.ifEmpty { null }
        if (action == "message" && message == null) invalid("message", "Die Nachricht fehlt.")
        val cmd = obj("id" to randomHex(6), "action" to action, "message" to message)
        p.command = cmd
        obj("ok" to true, "command" to cmd)
    }

    r.post("/api/admin/transcodes/{sid}/stop") { c ->
        c.requireAdmin()
        c.store.streams.remove(c.p("sid")) ?: notFound("Umwandlung nicht gefunden.")
        null
    }

    // ---- Jobs ------------------------------------------------------------------------------------------
    r.get("/api/admin/jobs") { c ->
        val st = c.store
        c.requireAdmin()
        st.tickJobs()
        arr(st.lanes.map { l ->
            obj(
                "lane" to l.key, "label" to l.label,
                "running" to l.queue.firstOrNull()?.let { obj("id" to it.id, "title" to it.title, "started_at" to st.iso(l.runningSince)) },
                "queued" to maxOf(0, l.queue.size - 1), "done" to l.done,
            )
        })
    }

    r.post("/api/admin/jobs/{lane}/cancel") { c ->
        val st = c.store
        c.requireAdmin()
        st.tickJobs()
        val lane = st.lanes.firstOrNull { it.key == c.p("lane") } ?: notFound("Unbekannte Warteschlange.")
        val clear = c.body.boolOrNull("clear_queue") ?: false
        val running = lane.queue.isNotEmpty()
        val cleared = if (clear) lane.queue.size.also { lane.queue.clear() } else if (running) 1.also { lane.queue.removeFirst() } else 0
        lane.runningSince = st.now()
        obj("cancelled" to running, "cleared" to cleared)
    }

    // ---- Libraries and genres -----------------------------------------------------------------------------
    fun Store.adminLibraryJson(l: Library) = obj(
        "id" to l.id, "name" to l.name, "path" to l.path, "media_type" to l.mediaType, "genres" to l.genres,
        "include_ids" to l.includeIds, "exclude_ids" to l.excludeIds, "item_count" to libraryItems(l).size, "last_scan" to l.lastScan,
    )
    fun readLibrary(b: JsonObject, l: Library) {
        val name = b.str("name").trim().ifEmpty { invalid("name", "Der Name fehlt.") }
        val type = b.str("media_type")
        if (type != "movie" && type != "series") invalid("media_type", "movie oder series")
        l.name = name
        l.mediaType = type
        l.path = b.strOrNull("path")?.trim()?.ifEmpty { null }
        l.genres = b.strList("genres").orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    r.get("/api/admin/libraries") { c ->
        c.requireAdmin()
        arr(c.store.libraries.sortedBy { fold(it.name) }.map { c.store.adminLibraryJson(it) })
    }
    r.post("/api/admin/libraries") { c ->
        val st = c.store
        c.requireAdmin()
        val l = Library(st.newId("lib"), "")
        readLibrary(c.body, l)
        if (st.libraries.any { fold(it.name) == fold(l.name) }) throw ApiError(409, "Eine Bibliothek „${l.name}“ gibt es schon.")
        st.libraries += l
        st.adminLibraryJson(l)
    }
    r.patch("/api/admin/libraries/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val l = st.library(c.p("id")) ?: notFound("Bibliothek nicht gefunden.")
        readLibrary(c.body, l)
        st.adminLibraryJson(l)
    }
    r.delete("/api/admin/libraries/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val l = st.library(c.p("id")) ?: notFound("Bibliothek nicht gefunden.")
        st.libraries.remove(l)
        st.videos.filter { it.libraryId == l.id }.forEach { it.libraryId = null }
        st.series.filter { it.libraryId == l.id }.forEach { it.libraryId = null }
        st.users.forEach { u -> u.libraryIds = u.libraryIds - l.id; u.libraryOrder = u.libraryOrder?.minus(l.id) }
        null
    }
    r.post("/api/admin/libraries/{id}/scan") { c ->
        val st = c.store
        c.requireAdmin()
        val l = st.library(c.p("id")) ?: notFound("Bibliothek nicht gefunden.")
        st.enqueue("scan", "Scan: ${l.name}") { l.lastScan = st.isoNow() }
        obj("queued" to true)
    }

    r.get("/api/admin/genres") { c ->
        c.requireAdmin()
        arr(c.store.genres.sortedBy { fold(it.name) }.map { obj("id" to it.id, "name" to it.name, "en" to it.en) })
    }
    r.post("/api/admin/genres") { c ->
        val st = c.store
        c.requireAdmin()
        val name = c.body.str("name").trim().ifEmpty { invalid("name", "Der Name fehlt.") }
        if (st.genres.any { fold(it.name) == fold(name) }) throw ApiError(409, "Das Genre „$name“ gibt es schon.")
        val g = Genre(st.newId("genre"), name)
        st.genres += g
        obj("id" to g.id, "name" to g.name)
    }
    r.delete("/api/admin/genres/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val g = st.genre(c.p("id")) ?: notFound("Genre nicht gefunden.")
        st.genres.remove(g)
        st.videos.forEach { it.genres = it.genres - g.id }
        st.series.forEach { it.genres = it.genres - g.id }
        null
    }

    // ---- Users -------------------------------------------------------------------------------------------
    r.get("/api/admin/users") { c ->
        c.requireAdmin()
        arr(c.store.users.sortedBy { it.email.lowercase() }.map { adminUserJson(it) })
    }
    r.get("/api/admin/users/{id}/stats") { c ->
        val st = c.store
        c.requireAdmin()
        val u = c.requireUserId(c.p("id"))
        obj(
            "watched" to st.progress.count { it.userId == u.id && it.watched },
            "in_progress" to st.progress.count { it.userId == u.id && !it.watched && it.position > 0 },
            "favorites" to st.favorites.count { it.userId == u.id }, "lists" to st.lists.count { it.userId == u.id },
            "votes" to st.votes.count { it.userId == u.id }, "wishes" to st.wishes.count { it.userId == u.id },
            "last_activity" to u.lastActivity,
        )
    }
    r.post("/api/admin/users") { c ->
        val st = c.store
        c.requireAdmin()
        val b = c.body
        val email = b.str("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(email)) invalid("email", "Keine gültige E-Mail-Adresse.")
        if (st.userByEmail(email) != null) throw ApiError(409, "$email gibt es schon.")
        val pw = b.str("password")
        if (pw.length < 8) invalid("password", "Das Startpasswort braucht mindestens 8 Zeichen.")
        val u = User(
            st.newId("nutzer"), email, Passwords.hash(pw), firstName = b.strOrNull("first_name")?.trim()?.ifEmpty { null },
            isAdmin = b.boolOrNull("is_admin") ?: false, createdAt = st.isoNow(), totpRequired = true, passwordExpired = true,
        )
        st.users += u
        st.sendTemplate("welcome", u, mapOf("email" to email))
        adminUserJson(u)
    }
    r.patch("/api/admin/users/{id}") { c ->
        val st = c.store
        val me = c.requireAdmin()
        val u = c.requireUserId(c.p("id"))
        val b = c.body
        b.strOrNull("password")?.let { pw ->
            Passwords.problem(pw)?.let { invalid("password", it) }
            u.password = Passwords.hash(pw)
            u.passwordExpired = true
            st.revokeAll(u.id)
        }
        b.boolOrNull("is_admin")?.let { if (!it && u.id == me.id) badRequest("Du kannst dir die Admin-Rechte nicht selbst nehmen."); u.isAdmin = it }
        b.boolOrNull("is_active")?.let {
            if (!it && u.id == me.id) badRequest("Du kannst dich nicht selbst sperren.")
            u.isActive = it
            if (!it) st.revokeAll(u.id)
        }
        if (b.has("display_name")) u.displayName = b.strOrNull("display_name")?.trim()?.ifEmpty { null }
        if (b.has("theme")) u.theme = b.strOrNull("theme")
        b.boolOrNull("skip_intro_auto")?.let { u.skipIntroAuto = it }
        b.boolOrNull("random_skip_watched")?.let { u.randomSkipWatched = it }
        if (b.has("wish_movie_limit")) u.wishMovieLimit = b.intOrNull("wish_movie_limit")
        if (b.has("wish_series_limit")) u.wishSeriesLimit = b.intOrNull("wish_series_limit")
        if (b.boolOrNull("clear_switch_pin") == true) u.switchPin = null
        adminUserJson(u)
    }
    r.put("/api/admin/users/{id}/libraries") { c ->
        val st = c.store
        c.requireAdmin()
        val u = c.requireUserId(c.p("id"))
        val ids = c.body.strList("library_ids") ?: invalid("library_ids", "Feld fehlt", "missing")
        ids.firstOrNull { id -> st.library(id) == null }?.let { invalid("library_ids", "Unbekannte Bibliothek $it") }
        u.libraryIds = ids.distinct()
        adminUserJson(u)
    }
    r.delete("/api/admin/users/{id}") { c ->
        val st = c.store
        val me = c.requireAdmin()
        val u = c.requireUserId(c.p("id"))
        if (u.id == me.id) badRequest("Du kannst dich nicht selbst löschen.")
        st.revokeAll(u.id)
        st.users.remove(u)
        st.progress.removeAll { it.userId == u.id }
        st.favorites.removeAll { it.userId == u.id }
        st.lists.removeAll { it.userId == u.id }
        st.votes.removeAll { it.userId == u.id }
        st.wishes.removeAll { it.userId == u.id }
        null
    }
    r.post("/api/admin/users/{id}/reset-2fa") { c ->
        val st = c.store
        c.requireAdmin()
        val u = c.requireUserId(c.p("id"))
        u.totpSecret = null
        u.totpRequired = true
        u.recoveryCodes = emptyList()
        u.recoveryCreated = null
        u.lastTotpStep = -1
        st.revokeAll(u.id)
        adminUserJson(u)
    }

    // ---- Mail --------------------------------------------------------------------------------------------
    r.post("/api/admin/mail/send") { c ->
        val st = c.store
        c.requireAdmin()
        val b = c.body
        val subject = b.str("subject").trim().ifEmpty { invalid("subject", "Der Betreff fehlt.") }
        val text = b.str("text").trim().ifEmpty { invalid("text", "Der Text fehlt.") }
        val ids = b.strList("user_ids")
        val failed = mutableListOf<JsonObject>()
        val targets = if (ids == null) st.users.filter { it.isActive } else ids.mapNotNull { id ->
            val u = st.userById(id)
            when {
                u == null -> { failed += obj("user_id" to id, "error" to "Unbekannter Nutzer"); null }
                !u.isActive -> { failed += obj("user_id" to id, "email" to u.email, "error" to "Konto gesperrt"); null }
                else -> u
            }
        }
        targets.forEach { u ->
            val (s, t) = renderMail(MailText(subject, text), st.mailLayout, mapOf("user" to displayNameOf(u), "email" to u.email))
            st.send("mail", u.email, s, t)
        }
        obj("sent" to targets.size, "failed" to failed)
    }
    r.get("/api/admin/mail/status") { c ->
        c.requireAdmin()
        val smtp = c.store.settings.smtp
        obj("configured" to (smtp.host != null), "host" to (smtp.host ?: ""), "port" to (smtp.port ?: 0), "sender" to (smtp.sender ?: smtp.user ?: ""))
    }
    r.get("/api/admin/mail/templates") { c -> c.requireAdmin(); c.store.mailCatalog() }
    r.put("/api/admin/mail/templates") { c ->
        val st = c.store
        c.requireAdmin()
        val b = c.body
        val layout = readLayout(b["layout"] as? JsonObject)
        val texts: Map<String, MailText> = when (val t = b["templates"]) {
            is JsonArray -> t.associate { el -> val o = el as JsonObject; o.str("key") to readText(o, "templates.${o.str("key")}") }
            is JsonObject -> t.mapValues { (k, el) -> readText(el as JsonObject, "templates.$k") }
            else -> emptyMap()
        }
        texts.keys.firstOrNull { k -> st.mailTemplates.none { it.key == k } }?.let { invalid("templates", "Unbekannte Vorlage $it") }
        layout?.let { st.mailLayout = it }
        texts.forEach { (k, t) ->
            val tpl = st.mailTemplates.first { it.key == k }
            tpl.current = if (sameText(t, tpl.default)) null else t
        }
        st.mailCatalog()
    }
    r.post("/api/admin/mail/templates/preview", quiet = true) { c ->
        val st = c.store
        c.requireAdmin()
        val b = c.body
        val tpl = st.mailTemplates.firstOrNull { it.key == b.str("key") } ?: notFound("Unbekannte Vorlage.")
        val text = readText(b["template"] as? JsonObject ?: invalid("template", "Feld fehlt", "missing"), "template")
        val layout = readLayout(b["layout"] as? JsonObject) ?: st.mailLayout
        val values = tpl.placeholders.keys.associateWith { SAMPLE_VALUES[it] ?: "[$it]" } + SAMPLE_VALUES.filterKeys { it == "link" && tpl.hasLink }
        val (subject, body) = renderMail(text, layout, values)
        obj("subject" to subject, "text" to body)
    }
    r.post("/api/admin/mail/templates/test", quiet = true) { c ->
        val st = c.store
        val me = c.requireAdmin()
        val b = c.body
        val tpl = st.mailTemplates.firstOrNull { it.key == b.str("key") } ?: notFound("Unbekannte Vorlage.")
        val text = readText(b["template"] as? JsonObject ?: invalid("template", "Feld fehlt", "missing"), "template")
        val layout = readLayout(b["layout"] as? JsonObject) ?: st.mailLayout
        val values = tpl.placeholders.keys.associateWith { SAMPLE_VALUES[it] ?: "[$it]" } + mapOf("user" to displayNameOf(me), "email" to me.email) +
            SAMPLE_VALUES.filterKeys { it == "link" && tpl.hasLink }
        val (subject, body) = renderMail(text, layout, values)
        st.send("mail", me.email, "[Test] $subject", body)
        obj("sent" to true, "to" to me.email)
    }

    // ---- Settings ------------------------------------------------------------------------------------------
    r.get("/api/admin/settings") { c ->
        c.requireAdmin()
        val s = c.store.settings
        obj(
            "movie_metadata_priority" to s.movieMetadataPriority, "scan_interval_minutes" to s.scanIntervalMinutes,
            "smtp" to obj("host" to s.smtp.host, "port" to s.smtp.port, "user" to s.smtp.user,
                "password" to s.smtp.password?.let { "********" }, "starttls" to s.smtp.starttls),
        )
    }
    r.put("/api/admin/settings") { c ->
        val st = c.store
        c.requireAdmin()
        val b = c.body
        val prio = b.strList("movie_metadata_priority") ?: st.settings.movieMetadataPriority
        if (prio.isEmpty() || prio.any { it !in setOf("tmdb", "omdb") }) invalid("movie_metadata_priority", "Nur tmdb und omdb.")
        val interval = b.intOrNull("scan_interval_minutes")
        if (interval != null && interval < 5) invalid("scan_interval_minutes", "Mindestens 5 Minuten.")
        val smtpIn = b["smtp"] as? JsonObject
        st.settings.movieMetadataPriority = prio.distinct()
        st.settings.scanIntervalMinutes = interval
        if (smtpIn != null) {
            val smtp = st.settings.smtp
            smtp.host = smtpIn.strOrNull("host")?.trim()?.ifEmpty { null }
            smtp.port = smtpIn.intOrNull("port")
            smtp.user = smtpIn.strOrNull("user")?.trim()?.ifEmpty { null }
            smtpIn.strOrNull("password")?.takeIf { it.isNotBlank() && it != "********" }?.let { smtp.password = it }
            smtp.starttls = smtpIn.boolOrNull("starttls") ?: smtp.starttls
        }
        obj("ok" to true)
    }

    // ---- Metadata -----------------------------------------------------------------------------------------
    r.get("/api/admin/videos") { c ->
        val st = c.store
        c.requireAdmin()
        val q = c.q("q")?.let { fold(it.trim()) }
        val kind = c.q("kind")
        val status = c.q("status")
        val lib = c.q("library_id")
        arr(st.videos.filter { v ->
            (kind == null || v.mediaType == kind) && (status == null || v.status == status) &&
                (lib == null || st.librariesOf(v.seriesId ?: v.id).any { it.id == lib }) &&
                (q == null || fold(v.title).contains(q) || fold(v.originalTitle.orEmpty()).contains(q) ||
                    fold(v.seriesId?.let { st.seriesById(it)?.title }.orEmpty()).contains(q) || fold(v.filePath.orEmpty()).contains(q))
        }.sortedWith(compareBy({ fold(it.seriesId?.let { s -> st.seriesById(s)?.title } ?: it.title) }, { it.seasonNumber ?: 0 }, { it.episodeNumber ?: 0 }))
            .take(200).map { st.adminVideoJson(it) })
    }
    r.get("/api/admin/videos/{id}") { c ->
        c.requireAdmin()
        c.store.adminVideoJson(c.store.video(c.p("id")) ?: notFound("Video nicht gefunden."))
    }
    r.patch("/api/admin/videos/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val v = st.video(c.p("id")) ?: notFound("Video nicht gefunden.")
        val b = c.body
        if (b.has("title")) v.title = b.str("title").trim().ifEmpty { invalid("title", "Der Titel fehlt.") }
        if (b.has("original_title")) v.originalTitle = b.strOrNull("original_title")?.trim()?.ifEmpty { null }
        if (b.has("sort_title")) v.sortTitle = b.strOrNull("sort_title")?.trim()?.ifEmpty { null }
        if (b.has("description")) v.description = b.strOrNull("description")?.trim()?.ifEmpty { null }
        if (b.has("year")) v.year = b.intOrNull("year")?.also { if (it !in 1870..2100) invalid("year", "Kein gültiges Jahr.") }
        b.boolOrNull("metadata_locked")?.let { v.metadataLocked = it }
        b.strOrNull("status")?.let { if (it != "active" && it != "pending") invalid("status", "active oder pending"); v.status = it }
        st.adminVideoJson(v)
    }
    r.get("/api/admin/videos/{id}/delete-preview") { c ->
        c.requireAdmin()
        val v = c.store.video(c.p("id")) ?: notFound("Video nicht gefunden.")
        val path = v.filePath ?: "/medien/${v.id}.${v.container}"
        obj("folder" to path.substringBeforeLast('/', "").ifEmpty { null }, "files" to listOf(path) + v.extraFiles)
    }
    r.delete("/api/admin/videos/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val v = st.video(c.p("id")) ?: notFound("Video nicht gefunden.")
        st.videos.remove(v)
        st.progress.removeAll { it.videoId == v.id }
        st.favorites.removeAll { it.targetType == "video" && it.targetId == v.id }
        st.lists.forEach { it.items.remove(v.id) }
        obj("deleted" to v.id, "files_deleted" to (c.qBool("files") == true),
            "files" to if (c.qBool("files") == true) listOf(v.filePath ?: "/medien/${v.id}.${v.container}") + v.extraFiles else emptyList())
    }
    r.get("/api/admin/identify/search") { c ->
        val st = c.store
        c.requireAdmin()
        val kind = c.q("kind") ?: "movie"
        val title = c.q("title")?.let { fold(it) }
        val year = c.qInt("year")
        val pool = st.reqTitles.filter { it.mediaType == kind }
        val hits = when {
            c.q("imdb_id") != null -> pool.filter { it.imdbId == c.q("imdb_id") }
            c.q("tmdb_id") != null -> pool.filter { it.tmdbId == c.qInt("tmdb_id") }
            c.q("tvdb_id") != null -> pool.filter { it.tvdbId == c.qInt("tvdb_id") }
            else -> pool.filter { t ->
                (title == null || fold(t.title).contains(title) || fold(t.originalTitle.orEmpty()).contains(title)) &&
                    (year == null || t.year == null || Math.abs(t.year!! - year) <= 1)
            }
        }
        arr(hits.sortedByDescending { it.popularity }.mapNotNull { t ->
            val id = if (kind == "series") t.tvdbId else t.tmdbId
            id?.let { obj("id" to it, "title" to t.title, "original_title" to t.originalTitle, "year" to t.year,
                "overview" to t.overview, "poster_url" to posterOf(t), "tmdb_id" to t.tmdbId, "tvdb_id" to t.tvdbId) }
        })
    }
    r.post("/api/admin/videos/{id}/identify") { c ->
        val st = c.store
        c.requireAdmin()
        val v = st.video(c.p("id")) ?: notFound("Video nicht gefunden.")
        val t = st.reqTitle("movie", c.body.int("tmdb_id")) ?: notFound("Bei TMDB nicht gefunden.")
        v.tmdbId = t.tmdbId; v.imdbId = t.imdbId ?: v.imdbId
        v.title = t.title; v.originalTitle = t.originalTitle; v.year = t.year; v.description = t.overview
        v.genres = st.localGenreIds(t.genres); v.cast = t.cast; v.status = "active"
        obj("ok" to true, "title" to v.title, "tmdb_id" to t.tmdbId)
    }

    fun imageTarget(st: Store, kind: String, id: String): Pair<List<String>, (String, String?) -> Unit> = when (kind) {
        "videos" -> (st.video(id) ?: notFound("Video nicht gefunden.")).let { v ->
            (if (v.mediaType == "episode") listOf("still") else listOf("poster", "backdrop", "logo")) to { type: String, url: String? ->
                when (type) { "poster" -> v.posterUrl = url; "backdrop" -> v.backdropUrl = url; "still" -> v.stillUrl = url; "logo" -> v.logoUrl = url }
            }
        }
        else -> (st.seriesById(id) ?: notFound("Serie nicht gefunden.")).let { s ->
            listOf("poster", "backdrop", "logo") to { type: String, url: String? ->
                when (type) { "poster" -> s.posterUrl = url; "backdrop" -> s.backdropUrl = url; "logo" -> s.logoUrl = url }
            }
        }
    }
    for (kind in listOf("videos", "series")) {
        r.get("/api/admin/$kind/{id}/images") { c ->
            c.requireAdmin()
            val (types, _) = imageTarget(c.store, kind, c.p("id"))
            imageCandidates(kind, c.p("id"), types)
        }
        r.post("/api/admin/$kind/{id}/images") { c ->
            c.requireAdmin()
            val (types, set) = imageTarget(c.store, kind, c.p("id"))
            val type = c.body.str("image_type")
            if (type !in types) invalid("image_type", "Erlaubt: ${types.joinToString()}")
            val url = c.body.str("url")
            set(type, url)
            obj("ok" to true, "image_type" to type, "url" to url)
        }
        r.delete("/api/admin/$kind/{id}/images/{type}") { c ->
            c.requireAdmin()
            val (types, set) = imageTarget(c.store, kind, c.p("id"))
            if (c.p("type") !in types) notFound("Kein solches Bild.")
            set(c.p("type"), null)
            null
        }
    }

    r.get("/api/admin/series") { c ->
        val st = c.store
        c.requireAdmin()
        val q = c.q("q")?.let { fold(it.trim()) }
        arr(st.series.filter { q == null || fold(it.title).contains(q) || fold(it.folderPath).contains(q) }
            .sortedBy { fold(it.sortTitle ?: it.title) }.map { st.seriesAdminJson(it) })
    }
    r.get("/api/admin/series/{id}") { c ->
        c.requireAdmin()
        c.store.seriesEditJson(c.store.seriesById(c.p("id")) ?: notFound("Serie nicht gefunden."))
    }
    r.get("/api/admin/series/{id}/seasons") { c ->
        val st = c.store
        c.requireAdmin()
        val s = st.seriesById(c.p("id")) ?: notFound("Serie nicht gefunden.")
        arr(st.seasonsOf(s.id).map { st.seasonEditJson(it) })
    }
    r.put("/api/admin/series/{id}/metadata") { c ->
        val st = c.store
        c.requireAdmin()
        val s = st.seriesById(c.p("id")) ?: notFound("Serie nicht gefunden.")
        val b = c.body
        s.title = b.str("title").trim().ifEmpty { invalid("title", "Der Titel fehlt.") }
        s.originalTitle = b.strOrNull("original_title")?.trim()?.ifEmpty { null }
        s.sortTitle = b.strOrNull("sort_title")?.trim()?.ifEmpty { null }
        s.description = b.strOrNull("description")?.trim()?.ifEmpty { null }
        s.year = b.intOrNull("production_year")
        b.strOrNull("poster_url")?.let { if (it != posterOf(s)) s.posterUrl = it }
        b.strOrNull("backdrop_url")?.let { if (it != backdropOf(s)) s.backdropUrl = it }
        b.strOrNull("logo_url")?.let { if (it != logoOf(s)) s.logoUrl = it }
        b.strList("genre_ids")?.let { ids ->
            ids.firstOrNull { st.genre(it) == null }?.let { invalid("genre_ids", "Unbekanntes Genre $it") }
            s.genres = ids.distinct()
        }
        (b["cast"] as? JsonArray)?.let { cast ->
            s.cast = cast.map { el ->
                val o = el as JsonObject
                CastRef(o.intOrNull("tmdb_person_id"), o.strOrNull("name"), o.strOrNull("character"), o.intOrNull("tvdb_person_id"))
            }
        }
        b.boolOrNull("metadata_locked")?.let { s.metadataLocked = it }
        st.seriesEditJson(s)
    }
    r.post("/api/admin/series/{id}/tvdb") { c ->
        val st = c.store
        c.requireAdmin()
        val s = st.seriesById(c.p("id")) ?: notFound("Serie nicht gefunden.")
        val id = c.body.intOrNull("tvdb_id") ?: s.tvdbId ?: badRequest("Die Serie hat noch keine TheTVDB-ID.")
        val t = st.reqTitles.firstOrNull { it.mediaType == "series" && it.tvdbId == id } ?: notFound("Bei TheTVDB nicht gefunden.")
        s.tvdbId = id; s.tmdbId = t.tmdbId
        if (!s.metadataLocked) {
            s.title = t.title; s.originalTitle = t.originalTitle; s.year = t.year; s.description = t.overview
            s.genres = st.localGenreIds(t.genres); s.cast = t.cast; s.studios = t.networks
            t.seasons.forEach { rs -> st.season(s.id, rs.number)?.let { if (it.name == null) it.name = rs.name } }
        }
        s.status = "active"
        obj("ok" to true, "title" to s.title, "tvdb_id" to id)
    }
    r.patch("/api/admin/seasons/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val season = st.seasons.firstOrNull { it.id == c.p("id") } ?: notFound("Staffel nicht gefunden.")
        val b = c.body
        if (b.has("name")) season.name = b.strOrNull("name")?.trim()?.ifEmpty { null }
        if (b.has("description")) season.description = b.strOrNull("description")?.trim()?.ifEmpty { null }
        if (b.has("year")) season.year = b.intOrNull("year")
        st.seasonEditJson(season)
    }

    // ---- Intro and credits markers ------------------------------------------------------------------------
    r.get("/api/admin/segments") { c ->
        val st = c.store
        c.requireAdmin()
        st.tickJobs()
        val q = c.q("q")?.let { fold(it.trim()) }
        arr(st.series.filter { q == null || fold(it.title).contains(q) }.sortedBy { fold(it.title) }.map { s ->
            val eps = st.episodesOf(s.id)
            obj(
                "id" to s.id, "title" to s.title, "locked" to s.segmentsLocked,
                "library" to (st.librariesOf(s.id).firstOrNull()?.name ?: ""), "episodes" to eps.size,
                "with_intro" to eps.count { it.introStart != null && it.introEnd != null },
                "with_credits" to eps.count { it.creditsStart != null },
                "checked" to eps.count { it.segmentsCheckedAt != null }, "suspicious" to eps.count { it.suspicious != null },
            )
        })
    }
    r.get("/api/admin/segments/series/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        st.tickJobs()
        st.seriesSegments(st.seriesById(c.p("id")) ?: notFound("Serie nicht gefunden."))
    }
    r.put("/api/admin/segments/series/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val s = st.seriesById(c.p("id")) ?: notFound("Serie nicht gefunden.")
        val list = when (val el = c.bodyElement) {
            is JsonArray -> el
            is JsonObject -> (el["markers"] ?: el["episodes"]) as? JsonArray ?: invalid("markers", "Liste fehlt", "missing")
            else -> invalid("markers", "Liste fehlt", "missing")
        }
        val eps = st.episodesOf(s.id)
        var updated = 0
        for (el in list) {
            val o = el as JsonObject
            val key = o.strOrNull("compound") ?: o.strOrNull("id") ?: o.strOrNull("video_id") ?: invalid("compound", "Folge fehlt", "missing")
            val e = eps.firstOrNull { it.id == key || "S%02dE%02d".format(it.seasonNumber ?: 0, it.episodeNumber ?: 0).equals(key, true) }
                ?: notFound("Folge $key nicht gefunden.")
            e.introStart = o.doubleOrNull("intro_start")
            e.introEnd = o.doubleOrNull("intro_end")
            e.creditsStart = o.doubleOrNull("cred") ?: o.doubleOrNull("credits_start")
            if (o.has("recap_start")) e.recapStart = o.doubleOrNull("recap_start")
            if (o.has("recap_end")) e.recapEnd = o.doubleOrNull("recap_end")
            if (o.has("preview_start")) e.previewStart = o.doubleOrNull("preview_start")
            if (o.has("preview_end")) e.previewEnd = o.doubleOrNull("preview_end")
            o.boolOrNull("locked")?.let { e.segmentsLocked = it }
            e.segmentsSource = "manuell"
            e.segmentsCheckedAt = st.isoNow()
            e.suspicious = null
            updated++
        }
        obj("updated" to updated, "backup_dir" to "/var/lib/beltevia/sicherung/marken-${st.isoNow().take(19).replace(":", "-")}")
    }
    r.put("/api/admin/videos/{id}/segments") { c ->
        val st = c.store
        c.requireAdmin()
        val e = st.video(c.p("id")) ?: notFound("Video nicht gefunden.")
        val b = c.body
        val introStart = b.doubleOrNull("intro_start")
        val introEnd = b.doubleOrNull("intro_end")
        val credits = b.doubleOrNull("credits_start")
        if (introStart != null && introEnd != null && introEnd <= introStart) invalid("intro_end", "Das Intro-Ende muss nach dem Start liegen.")
        listOfNotNull(introStart, introEnd, credits).firstOrNull { it < 0 || it > e.durationSeconds }?.let { invalid("intro_start", "Außerhalb der Folge ($it s).") }
        e.introStart = introStart; e.introEnd = introEnd; e.creditsStart = credits
        if (b.has("recap_start")) e.recapStart = b.doubleOrNull("recap_start")
        if (b.has("recap_end")) e.recapEnd = b.doubleOrNull("recap_end")
        if (b.has("preview_start")) e.previewStart = b.doubleOrNull("preview_start")
        if (b.has("preview_end")) e.previewEnd = b.doubleOrNull("preview_end")
        e.segmentsLocked = b.boolOrNull("locked") ?: true
        e.segmentsSource = "manuell"
        e.segmentsCheckedAt = st.isoNow()
        e.suspicious = null
        st.segEpisode(e)
    }
    r.put("/api/admin/videos/{id}/segments-lock") { c ->
        c.requireAdmin()
        val e = c.store.video(c.p("id")) ?: notFound("Video nicht gefunden.")
        e.segmentsLocked = c.body.bool("locked")
        c.store.segEpisode(e)
    }
    r.put("/api/admin/series/{id}/segments-lock") { c ->
        c.requireAdmin()
        val s = c.store.seriesById(c.p("id")) ?: notFound("Serie nicht gefunden.")
        s.segmentsLocked = c.body.bool("locked")
        obj("id" to s.id, "locked" to s.segmentsLocked)
    }
    r.put("/api/admin/seasons/{id}/segments-lock") { c ->
        c.requireAdmin()
        val season = c.store.seasons.firstOrNull { it.id == c.p("id") } ?: notFound("Staffel nicht gefunden.")
        season.segmentsLocked = c.body.bool("locked")
        obj("id" to season.id, "locked" to season.segmentsLocked)
    }
    r.post("/api/admin/videos/{id}/segments-detect") { c ->
        val st = c.store
        c.requireAdmin()
        val e = st.video(c.p("id"))?.takeIf { it.seriesId != null } ?: notFound("Folge nicht gefunden.")
        if (e.segmentsLocked) throw ApiError(409, "Die Marken dieser Folge sind gesperrt.")
        if (c.body.boolOrNull("force") != false || e.segmentsCheckedAt == null) st.detect(e)
        st.segEpisode(e)
    }
    r.post("/api/admin/segments/detect") { c ->
        val st = c.store
        c.requireAdmin()
        val b = c.body
        val force = b.boolOrNull("force") ?: true
        val seasonId = b.strOrNull("season_id")
        val targets: List<Pair<Series, List<Video>>> = when {
            seasonId != null -> {
                val season = st.seasons.firstOrNull { it.id == seasonId } ?: notFound("Staffel nicht gefunden.")
                val s = st.seriesById(season.seriesId)!!
                listOf(s to st.episodesOf(s.id).filter { it.seasonNumber == season.number })
            }
            b.strOrNull("series_id") != null -> {
                val s = st.seriesById(b.str("series_id")) ?: notFound("Serie nicht gefunden.")
                listOf(s to st.episodesOf(s.id))
            }
            b.strOrNull("library_id") != null -> {
                val l = st.library(b.str("library_id")) ?: notFound("Bibliothek nicht gefunden.")
                st.libraryItems(l).mapNotNull { st.seriesById(it) }.map { it to st.episodesOf(it.id) }
            }
            else -> st.series.map { it to st.episodesOf(it.id) }
        }.map { (s, eps) -> s to eps.filter { !it.segmentsLocked && (force || it.segmentsCheckedAt == null) } }
            .filter { it.second.isNotEmpty() }
        targets.forEach { (s, eps) -> st.enqueue("segments", "Erkennung: ${s.title} (${eps.size} Folgen)") { eps.forEach { st.detect(it) } } }
        obj("queued" to targets.sumOf { it.second.size }, "jobs" to targets.size)
    }

    // ---- Requests ----------------------------------------------------------------------------------------
    r.get("/api/admin/wishes") { c ->
        val st = c.store
        val me = c.requireAdmin()
        val status = c.q("status")?.takeIf { it != "all" }
        val q = c.q("q")?.let { fold(it.trim()) }
        arr(st.wishes.filter { w ->
            (status == null || w.status == status) && (q == null || fold(w.title).contains(q) ||
                fold(st.userById(w.userId)?.email.orEmpty()).contains(q) || fold(displayNameOf(st.userById(w.userId))).contains(q))
        }.sortedByDescending { it.createdAt }.map { st.wishJson(it, me) })
    }
    r.patch("/api/admin/wishes/{id}") { c ->
        val st = c.store
        val me = c.requireAdmin()
        val w = st.wishes.firstOrNull { it.id == c.p("id") } ?: notFound("Anfrage nicht gefunden.")
        w.futureSeasons = c.body.bool("future_seasons")
        w.updatedAt = st.isoNow()
        st.wishJson(w, me)
    }
    r.delete("/api/admin/wishes/{id}") { c ->
        c.requireAdmin()
        val w = c.store.wishes.firstOrNull { it.id == c.p("id") } ?: notFound("Anfrage nicht gefunden.")
        c.store.deleteWish(w, c.qBool("keep_future") == true)
        null
    }
    r.post("/api/admin/wishes/{id}/decision") { c ->
        val st = c.store
        val me = c.requireAdmin()
        val w = st.wishes.firstOrNull { it.id == c.p("id") } ?: notFound("Anfrage nicht gefunden.")
        val status = when (c.body.str("action").lowercase()) {
            "approve", "approved", "accept", "annehmen" -> "approved"
            "decline", "declined", "reject", "ablehnen" -> "declined"
            "fulfill", "fulfil", "fulfilled", "available", "done", "erfuellt", "erfüllt" -> "available"
            "reopen", "pending", "open", "wieder_oeffnen", "wieder öffnen" -> "pending"
            else -> invalid("action", "approve, decline, fulfill oder reopen")
        }
        st.decide(w, status, c.body.strOrNull("note")?.trim()?.ifEmpty { null })
        st.wishJson(w, me)
    }
    r.post("/api/admin/wishes/check") { c ->
        c.requireAdmin()
        val (fulfilled, newSeasons) = c.store.checkWishes()
        obj("fulfilled" to fulfilled, "new_seasons" to newSeasons)
    }
    r.get("/api/admin/wishes/limits") { c ->
        c.requireAdmin()
        val l = c.store.wishLimits
        obj("movie" to l.movie, "series" to l.series, "days" to l.days)
    }
    r.put("/api/admin/wishes/limits") { c ->
        val st = c.store
        c.requireAdmin()
        val b = c.body
        val movie = b.intOrNull("movie") ?: st.wishLimits.movie
        val series = b.intOrNull("series") ?: st.wishLimits.series
        val days = b.intOrNull("days") ?: st.wishLimits.days
        if (movie < -1) invalid("movie", "-1 (unbegrenzt) oder mehr")
        if (series < -1) invalid("series", "-1 (unbegrenzt) oder mehr")
        if (days < 1) invalid("days", "Mindestens 1 Tag")
        st.wishLimits = WishLimitsRec(movie, series, days)
        obj("movie" to movie, "series" to series, "days" to days)
    }
    r.get("/api/admin/wishes/users") { c ->
        val st = c.store
        c.requireAdmin()
        arr(st.users.sortedBy { it.email.lowercase() }.map { u ->
            obj("id" to u.id, "email" to u.email, "is_admin" to u.isAdmin, "movie_limit" to u.wishMovieLimit,
                "series_limit" to u.wishSeriesLimit, "quota" to st.quota(u), "total" to st.wishes.count { it.userId == u.id })
        })
    }
    r.put("/api/admin/wishes/users/{id}/limits") { c ->
        c.requireAdmin()
        val u = c.requireUserId(c.p("id"))
        val movie = c.body.intOrNull("movie")
        val series = c.body.intOrNull("series")
        if ((movie ?: 0) < -1) invalid("movie", "-1 (unbegrenzt) oder mehr")
        if ((series ?: 0) < -1) invalid("series", "-1 (unbegrenzt) oder mehr")
        u.wishMovieLimit = movie
        u.wishSeriesLimit = series
        obj("id" to u.id, "movie_limit" to movie, "series_limit" to series)
    }
    r.get("/api/admin/wishes/telegram") { c ->
        c.requireAdmin()
        val t = c.store.telegram
        obj(
            "config" to obj("new" to obj("enabled" to t.new.enabled, "template" to t.new.template),
                "available" to obj("enabled" to t.available.enabled, "template" to t.available.template)),
            "defaults" to t.defaults, "placeholders" to t.placeholders, "configured" to (t.botToken != null),
        )
    }
    r.put("/api/admin/wishes/telegram") { c ->
        val t = c.store.telegram
        c.requireAdmin()
        fun read(k: String, into: TelegramEventRec) {
            val o = c.body[k] as? JsonObject ?: return
            into.enabled = o.boolOrNull("enabled") ?: false
            into.template = o.strOrNull("template") ?: ""
            if (into.enabled && into.template.isBlank()) invalid("$k.template", "Die Vorlage fehlt.")
        }
        read("new", t.new)
        read("available", t.available)
        obj("ok" to true)
    }
    r.post("/api/admin/wishes/telegram/test", quiet = true) { c ->
        val st = c.store
        c.requireAdmin()
        if (st.telegram.botToken == null) badRequest("Telegram ist nicht eingerichtet.")
        val event = c.body.str("event")
        if (event != "new" && event != "available") invalid("event", "new oder available")
        val template = c.body.str("template")
        val sample = st.wishes.lastOrNull { it.improvements.isNullOrEmpty() }
            ?: WishRec("beispiel", c.requireAdmin().id, "movie", null, "Der lange Winter", 2021)
        st.send("telegram", st.telegram.chatId ?: "telegram", "Test: $event", st.renderTelegram(template, sample))
        obj("with_poster" to (sample.tmdbId != null))
    }

    // ---- Suggestions -------------------------------------------------------------------------------------
    r.patch("/api/admin/suggestions/{id}") { c ->
        val st = c.store
        val me = c.requireAdmin()
        val s = st.suggestions.firstOrNull { it.id == c.p("id") } ?: notFound("Vorschlag nicht gefunden.")
        val b = c.body
        b.strOrNull("status")?.let { status ->
            if (st.suggestionStatuses.none { it.id == status }) invalid("status", "Unbekannter Status")
            s.status = status
        }
        if (b.has("admin_reply") || b.has("admin_note")) s.adminReply = (b.strOrNull("admin_reply") ?: b.strOrNull("admin_note"))?.trim()?.ifEmpty { null }
        if (b.boolOrNull("notify") == true) {
            st.userById(s.userId)?.let { author ->
                st.sendTemplate("suggestion_reply", author, mapOf(
                    "title" to s.title, "reply" to (s.adminReply ?: ""),
                    "status" to (st.suggestionStatuses.firstOrNull { it.id == s.status }?.label ?: s.status),
                ))
                s.notifiedAt = st.isoNow()
            }
        }
        st.suggestionJson(s, me)
    }
    r.delete("/api/admin/suggestions/{id}") { c ->
        val st = c.store
        c.requireAdmin()
        val s = st.suggestions.firstOrNull { it.id == c.p("id") } ?: notFound("Vorschlag nicht gefunden.")
        s.imageId?.let { st.uploads.remove(it) }
        st.suggestions.remove(s)
        null
    }

    // ---- Branding ----------------------------------------------------------------------------------------
    r.get("/api/admin/branding") { c ->
        val st = c.store
        c.requireAdmin()
        arr(st.branding.map { obj("slot" to it.slot, "label" to it.label, "url" to it.uploadId?.let { id -> st.uploadUrl(id) }) })
    }
    r.post("/api/admin/branding/{slot}") { c ->
        val st = c.store
        c.requireAdmin()
        val slot = st.branding.firstOrNull { it.slot == c.p("slot") } ?: notFound("Unbekannter Platz.")
        val id = c.storeImageUpload()
        slot.uploadId?.let { st.uploads.remove(it) }
        slot.uploadId = id
        obj("slot" to slot.slot, "url" to st.uploadUrl(id))
    }
    r.delete("/api/admin/branding/{slot}") { c ->
        val st = c.store
        c.requireAdmin()
        val slot = st.branding.firstOrNull { it.slot == c.p("slot") } ?: notFound("Unbekannter Platz.")
        slot.uploadId?.let { st.uploads.remove(it) } ?: notFound("Kein Bild gesetzt.")
        slot.uploadId = null
        null
    }
}
