// Stand-in for the Beltevia media server: libraries, catalogue, titles, progress, favourites, lists,
// search, recommendations, people, images, branding, changelog and the update manifest.
package de.beltevia.media.stub

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

private val pngCache = ConcurrentHashMap<String, ByteArray>()

private fun shade(rgb: Int, f: Double): Int {
    fun ch(v: Int) = (v * f).toInt().coerceIn(0, 255)
    return (ch(rgb shr 16 and 0xff) shl 16) or (ch(rgb shr 8 and 0xff) shl 8) or ch(rgb and 0xff)
}

private fun Store.imageColor(kind: String, id: String, type: String): Int {
    val base = when (kind) {
        "video" -> video(id)?.let { colorOf(it.color ?: it.seriesId?.let { s -> seriesById(s)?.color }, it.id) }
        "series" -> seriesById(id)?.let { colorOf(it.color, it.id) }
        "season" -> seasons.firstOrNull { it.id == id }?.let { s ->
            shade(colorOf(seriesById(s.seriesId)?.color, s.seriesId), 1.0 - 0.12 * (s.number % 4))
        }
        "person" -> id.toIntOrNull()?.let { person(it) }?.let { colorOf(it.color, "p$id") }
        "req" -> id.toIntOrNull()?.let { t -> reqTitles.firstOrNull { it.tmdbId == t } }?.let { colorOf(it.color, "r$id") }
        "provider" -> id.toIntOrNull()?.let { p -> providers.firstOrNull { it.id == p } }?.let { colorOf(it.color, "pr$id") }
        else -> null
    } ?: colorOf(null, "$kind/$id")
    return when (type) {
        "backdrop" -> shade(base, 0.6)
        "still" -> shade(base, 0.8)
        "logo" -> shade(base, 1.3)
        else -> base
    }
}

/** Seconds watched etc. for the "continue watching" row. */
private fun Store.continueItem(u: User, p: ProgressRec): JsonObject? {
    val v = video(p.videoId)?.takeIf { canSeeVideo(u, it) } ?: return null
    val s = v.seriesId?.let { seriesById(it) }
    return obj(
        "id" to v.id, "video_id" to v.id, "title" to v.title, "kind" to v.mediaType, "media_type" to v.mediaType,
        "poster_url" to (s?.let { posterOf(it) } ?: posterOf(v)), "still_url" to if (s != null) stillOf(v) else null,
        "backdrop_url" to backdropOf(v), "series_id" to v.seriesId, "series_title" to s?.title,
        "season_number" to v.seasonNumber, "episode_number" to v.episodeNumber,
        "position_seconds" to p.position, "duration_seconds" to v.durationSeconds,
        "progress" to (p.position / v.durationSeconds).coerceIn(0.0, 1.0), "updated_at" to p.updatedAt,
    )
}

private fun Store.listVideo(id: String): JsonObject? {
    video(id)?.let { v ->
        val s = v.seriesId?.let { seriesById(it) }
        return obj(
            "id" to v.id, "title" to v.title, "poster_url" to (s?.let { posterOf(it) } ?: posterOf(v)),
            "media_type" to v.mediaType, "year" to (v.year ?: s?.year), "series_id" to v.seriesId,
            "series_title" to s?.title, "season_number" to v.seasonNumber, "episode_number" to v.episodeNumber,
        )
    }
    return seriesById(id)?.let { s ->
        obj("id" to s.id, "title" to s.title, "poster_url" to posterOf(s), "media_type" to "series", "year" to s.year)
    }
}

private fun Store.userListJson(l: UserListRec) =
    obj("id" to l.id, "name" to l.name, "item_count" to l.items.count { video(it) != null || seriesById(it) != null }, "created_at" to l.createdAt)

private fun Store.ownList(u: User, id: String) = lists.firstOrNull { it.id == id && it.userId == u.id } ?: notFound("Liste nicht gefunden.")

/** Genre overlap, shared cast and studios: how alike two titles are. */
private fun Store.similarity(aGenres: List<String>, aCast: List<CastRef>, aStudios: List<String>, b: String): Int {
    val v = video(b)?.takeIf { it.mediaType == "movie" }
    val s = if (v == null) seriesById(b) else null
    val genres = v?.genres ?: s?.genres ?: return 0
    val cast = (v?.cast ?: s!!.cast).mapNotNull { it.person }
    val studios = v?.studios ?: s!!.studios
    return 3 * genres.count { it in aGenres } + 2 * cast.count { c -> aCast.any { it.person == c } } + studios.count { it in aStudios }
}

private fun Store.castMatches(refs: List<CastRef>, tmdbId: Int?, name: String?): CastRef? = refs.firstOrNull { c ->
    (tmdbId != null && c.person == tmdbId) ||
        (name != null && fold((c.person?.let { person(it)?.name } ?: c.name).orEmpty()) == fold(name))
}

private fun Store.personEpisode(v: Video, role: String?): JsonObject {
    val s = v.seriesId?.let { seriesById(it) }
    return obj(
        "id" to v.id, "series_id" to v.seriesId, "series_title" to s?.title, "season_number" to v.seasonNumber,
        "episode_number" to v.episodeNumber, "title" to v.title, "still_url" to stillOf(v), "role" to role,
        "air_date" to v.aired, "overview" to v.description, "show_poster" to s?.let { posterOf(it) },
        "series" to s?.title, "season" to v.seasonNumber, "episode" to v.episodeNumber, "episode_title" to v.title,
    )
}

/** Titles, roles and guest episodes of a person (by tmdb id or name). */
private fun Store.appearances(u: User, tmdbId: Int?, name: String?): Triple<List<JsonObject>, Map<String, String>, List<JsonObject>> {
    val roles = LinkedHashMap<String, String>()
    val items = mutableListOf<JsonObject>()
    for (m in visibleMovies(u)) castMatches(m.cast, tmdbId, name)?.let { c ->
        catalogItem(u, m.id)?.let { items += it }; c.character?.let { roles[m.id] = it }
    }
    for (s in visibleSeries(u)) castMatches(s.cast, tmdbId, name)?.let { c ->
        catalogItem(u, s.id)?.let { items += it }; c.character?.let { roles[s.id] = it }
    }
    val episodes = videos.filter { it.mediaType == "episode" && canSeeVideo(u, it) }
        .mapNotNull { e -> castMatches(e.cast, tmdbId, name)?.let { personEpisode(e, it.character) } }
    return Triple(items, roles, episodes)
}

private fun Store.fileInfo(v: Video) = obj(
    "video_id" to v.id,
    "path" to (v.filePath ?: "/medien/${v.id}.${v.container}"),
    "size_bytes" to (v.bitrate / 8 * v.durationSeconds).toLong(),
    "container" to v.container, "video_codec" to v.videoCodec, "ten_bit" to v.tenBit,
    "width" to v.height * 16 / 9, "height" to v.height, "resolution_label" to resolutionLabel(v.height),
    "bitrate" to v.bitrate, "duration_seconds" to v.durationSeconds,
    "audio_tracks" to v.audio.mapIndexed { i, a ->
        obj("index" to i, "language" to a.language, "title" to a.title, "codec" to a.codec, "channels" to a.channels)
    },
    "subtitle_tracks" to v.subtitles.map { subtitleJson(it, v.id) },
    "added_at" to v.addedAt,
)

fun subtitleJson(s: Sub, videoId: String) = obj(
    "id" to s.id, "kind" to s.kind, "format" to s.format, "language" to s.language,
    "title" to s.title, "forced" to s.forced, "external" to s.external,
    "url" to if (s.kind == "text") "/api/videos/$videoId/subtitles/${s.id}" else null,
)

// ---- Recommendations ----------------------------------------------------------------------------------

private fun Store.recommendations(u: User, kind: String): List<JsonObject> {
    val ids = if (kind == "movie") visibleMovies(u).map { it.id } else visibleSeries(u).map { it.id }
    fun genresOf(id: String) = video(id)?.genres ?: seriesById(id)?.genres ?: emptyList()
    fun seen(id: String) = if (kind == "movie") watched(u, id) else seriesCounts(u, id).let { (w, t) -> t > 0 && w == t }
    fun started(id: String) = if (kind == "movie") progressOf(u, id)?.let { it.watched || it.position > 0 } == true
        else regularEpisodes(id).any { progressOf(u, it.id)?.let { p -> p.watched || p.position > 0 } == true }
    val myVotes = votes.filter { it.userId == u.id }.associate { it.id to it.vote }

    // What the user likes: genres of watched, favourite and rated titles.
    val weight = HashMap<String, Double>()
    fun add(id: String, w: Double) = genresOf(id).forEach { weight[it] = (weight[it] ?: 0.0) + w }
    (movies().map { it.id } + series.map { it.id }).forEach { id ->
        if (started(id)) add(id, 1.0)
        if (isFavorite(u, "video", id) || isFavorite(u, "series", id)) add(id, 2.0)
        myVotes[id]?.let { add(id, it * 1.5) }
    }
    val open = ids.filter { !seen(it) && (myVotes[it] ?: 0) >= 0 }
    val rows = mutableListOf<JsonObject>()
    val label = if (kind == "movie") "Filme" else "Serien"

    val scored = open.map { id -> id to genresOf(id).sumOf { weight[it] ?: 0.0 } + (myVotes[id] ?: 0) * 2.0 }
        .filter { it.second > 0 }.sortedByDescending { it.second }.take(12)
    if (scored.isNotEmpty()) rows += obj("key" to "${kind}_fuer_dich", "title" to "$label für dich", "items" to scored.mapNotNull { (id, _) ->
        val top = genresOf(id).maxByOrNull { weight[it] ?: 0.0 }?.let { genre(it)?.name }
        catalogItem(u, id, top?.let { "Weil du gern $it schaust" })
    })

    val last = progress.filter { it.userId == u.id && (it.watched || it.position > 0) }
        .mapNotNull { p -> video(p.videoId)?.let { v -> (if (kind == "movie") v.id.takeIf { v.mediaType == "movie" } else v.seriesId)?.let { it to p } } }
        .maxByOrNull { parseIso(it.second.updatedAt) ?: 0L }?.first
    if (last != null) {
        val ref = video(last)?.takeIf { it.mediaType == "movie" }
        val refSeries = if (ref == null) seriesById(last) else null
        val title = ref?.title ?: refSeries?.title
        val alike = open.filter { it != last }.map {
            it to similarity(ref?.genres ?: refSeries!!.genres, ref?.cast ?: refSeries!!.cast, ref?.studios ?: refSeries!!.studios, it)
        }.filter { it.second > 0 }.sortedByDescending { it.second }.take(12)
        if (alike.isNotEmpty()) rows += obj("key" to "${kind}_weil_$last", "title" to "Weil du „$title“ geschaut hast",
            "items" to alike.mapNotNull { catalogItem(u, it.first, "Ähnlich wie „$title“") })
    }

    val popular = open.map { id ->
        id to users.count { o -> o.id != u.id && (if (kind == "movie") progress.any { it.userId == o.id && it.videoId == id && it.watched }
            else regularEpisodes(id).any { e -> progress.any { it.userId == o.id && it.videoId == e.id && it.watched } }) }
    }.filter { it.second > 0 }.sortedByDescending { it.second }.take(12)
    if (popular.isNotEmpty()) rows += obj("key" to "${kind}_beliebt", "title" to "Beliebt bei anderen", "items" to popular.mapNotNull { (id, n) ->
        catalogItem(u, id, if (n == 1) "1 andere Person hat es gesehen" else "$n andere haben es gesehen")
    })

    val newest = open.mapNotNull { id -> catalogItem(u, id)?.let { id to it } }
        .sortedByDescending { (it.second["added_at"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: "" }.take(12)
    if (newest.isNotEmpty()) rows += obj("key" to "${kind}_neu", "title" to "Neu in der Bibliothek", "items" to newest.map { (id, item) ->
        val added = (item["added_at"] as? kotlinx.serialization.json.JsonPrimitive)?.content.orEmpty()
        catalogItem(u, id, "Neu seit ${added.take(10).split('-').reversed().joinToString(".")}")
    })
    return rows
}

// ---- Routes ---------------------------------------------------------------------------------------------

internal fun registerCatalogRoutes(r: Routes) {
    r.get("/api/libraries") { c ->
        val st = c.store
        val u = c.requireUser()
        arr(st.librariesFor(u).map { l ->
            val ids = st.libraryItems(l)
            JsonObject(libraryJson(l) + ("item_count" to j(ids.count { id -> st.canSeeItem(u, id) && (st.video(id)?.status ?: st.seriesById(id)?.status) == "active" })))
        })
    }

    r.get("/api/genres") { c ->
        c.requireUser()
        arr(c.store.genres.sortedBy { fold(it.name) }.map { obj("id" to it.id, "name" to it.name) })
    }

    r.get("/api/catalog") { c ->
        val st = c.store
        val u = c.requireUser()
        val lib = c.q("library_id")
        val kind = c.q("kind")
        val q = c.q("q")?.let { fold(it) }
        val genre = c.q("genre")
        var ids = (st.visibleMovies(u).map { it.id } + st.visibleSeries(u).map { it.id })
        if (lib != null) ids = ids.filter { id -> st.librariesOf(id).any { it.id == lib } }
        var items = ids.mapNotNull { st.catalogItem(u, it) }
        fun s(o: JsonObject, k: String) = (o[k] as? kotlinx.serialization.json.JsonPrimitive)?.content
        if (kind != null) items = items.filter { s(it, "kind") == kind }
        if (q != null) items = items.filter { fold(s(it, "title").orEmpty()).contains(q) }
        if (genre != null) items = items.filter { o ->
            (o["genres"] as? kotlinx.serialization.json.JsonArray).orEmpty().any { fold((it as kotlinx.serialization.json.JsonPrimitive).content) == fold(genre) }
        }
        if (c.qBool("unwatched") == true) items = items.filter { s(it, "watched") != "true" }
        items = when (c.q("sort") ?: "added") {
            "title" -> items.sortedBy { fold(s(it, "sort_title").orEmpty()) }
            "year" -> items.sortedByDescending { s(it, "year")?.toIntOrNull() ?: 0 }
            "rating" -> items.sortedByDescending { s(it, "rating")?.toDoubleOrNull() ?: 0.0 }
            else -> items.sortedByDescending { s(it, "added_at").orEmpty() }
        }
        if (c.q("order") == "asc" && c.q("sort") in listOf(null, "added", "year", "rating")) items = items.reversed()
        val offset = c.qInt("offset") ?: 0
        val limit = c.qInt("limit") ?: Int.MAX_VALUE
        arr(items.drop(offset).take(limit))
    }

    r.get("/api/continue-watching") { c ->
        val st = c.store
        val u = c.requireUser()
        arr(st.progress.filter { it.userId == u.id && it.position > 0 && !it.watched && !it.hidden }
            .sortedByDescending { st.parseIso(it.updatedAt) ?: 0L }
            .mapNotNull { st.continueItem(u, it) })
    }

    r.delete("/api/continue-watching/{id}") { c ->
        val u = c.requireUser()
        val p = c.store.progressOf(u, c.p("id"))?.takeIf { !it.hidden && it.position > 0 } ?: notFound("Nicht in „Weiterschauen“.")
        p.hidden = true
        null
    }

    r.get("/api/videos/random") { c ->
        val st = c.store
        val u = c.requireUser()
        val lib = c.q("library_id")
        val exclude = c.qAll("exclude").toSet()
        val unwatched = c.qBool("unwatched") ?: false
        val pool = st.visibleMovies(u)
            .filter { m -> lib == null || st.librariesOf(m.id).any { it.id == lib } }
            .filter { it.id !in exclude }
            .filter { !unwatched || !st.watched(u, it.id) }
        if (pool.isEmpty()) notFound(if (unwatched) "Kein ungesehener Film gefunden." else "Kein Film gefunden.")
        val pick = pool[random.nextInt(pool.size)]
        obj("id" to pick.id, "title" to pick.title)
    }

    r.get("/api/videos/{id}") { c ->
        val u = c.requireUser()
        c.store.videoJson(u, c.store.requireVideo(u, c.p("id")))
    }

    r.get("/api/videos/{id}/file") { c ->
        val u = c.requireUser()
        c.store.fileInfo(c.store.requireVideo(u, c.p("id")))
    }

    r.get("/api/series/{id}") { c ->
        val u = c.requireUser()
        c.store.seriesJson(u, c.store.requireSeries(u, c.p("id")))
    }

    r.get("/api/series/{seriesId}/seasons/{number}") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.requireSeries(u, c.p("seriesId"))
        val season = st.season(s.id, c.pInt("number")) ?: notFound("Staffel nicht gefunden.")
        st.seasonJson(u, s, season)
    }

    r.get("/api/similar/{kind}/{id}") { c ->
        val st = c.store
        val u = c.requireUser()
        val id = c.p("id")
        val (genres, cast, studios) = when (c.p("kind")) {
            "movie" -> st.requireVideo(u, id).let { Triple(it.genres, it.cast, it.studios) }
            "series" -> st.requireSeries(u, id).let { Triple(it.genres, it.cast, it.studios) }
            else -> notFound("Unbekannte Art.")
        }
        val pool = if (c.p("kind") == "movie") st.visibleMovies(u).map { it.id } else st.visibleSeries(u).map { it.id }
        arr(pool.filter { it != id }.map { it to st.similarity(genres, cast, studios, it) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(12)
            .mapNotNull { st.catalogItem(u, it.first) })
    }

    r.get("/api/search") { c ->
        val st = c.store
        val u = c.requireUser()
        val q = fold(c.q("q")?.trim().orEmpty())
        if (q.isEmpty()) return@get obj("items" to emptyList<Any>(), "episodes" to emptyList<Any>(), "people" to emptyList<Any>())
        fun hit(vararg texts: String?) = texts.any { it != null && fold(it).contains(q) }
        val items = (st.visibleMovies(u).filter { hit(it.title, it.originalTitle, it.sortTitle) }.map { it.id } +
            st.visibleSeries(u).filter { hit(it.title, it.originalTitle, it.sortTitle) }.map { it.id })
            .mapNotNull { st.catalogItem(u, it) }
            .sortedWith(compareBy({ !fold((it["title"] as kotlinx.serialization.json.JsonPrimitive).content).startsWith(q) }, { fold((it["title"] as kotlinx.serialization.json.JsonPrimitive).content) }))
        val episodes = st.videos.filter { it.mediaType == "episode" && it.status == "active" && st.canSeeVideo(u, it) && hit(it.title) }
            .take(50).map { v ->
                val s = v.seriesId?.let { st.seriesById(it) }
                obj(
                    "id" to v.id, "title" to v.title, "series_id" to v.seriesId, "series_title" to s?.title,
                    "season_number" to v.seasonNumber, "episode_number" to v.episodeNumber, "still_url" to st.stillOf(v),
                    "poster_url" to s?.let { posterOf(it) }, "description" to v.description,
                    "duration_seconds" to v.durationSeconds, "watched" to st.watched(u, v.id),
                )
            }
        val names = (st.persons.map { it.name } + st.movies().flatMap { m -> m.cast.mapNotNull { it.name } } +
            st.movies().flatMap { it.studios } + st.series.flatMap { it.studios })
            .distinct().filter { hit(it) }.sortedBy { fold(it) }.take(30)
        obj("items" to items, "episodes" to episodes, "people" to names)
    }

    r.get("/api/recommendations") { c ->
        val u = c.requireUser()
        obj("movie" to c.store.recommendations(u, "movie"), "series" to c.store.recommendations(u, "series"))
    }

    r.put("/api/recommendations/vote") { c ->
        val st = c.store
        val u = c.requireUser()
        val kind = c.body.str("kind")
        val id = c.body.str("id")
        when (kind) {
            "movie" -> st.requireVideo(u, id)
            "series" -> st.requireSeries(u, id)
            else -> invalid("kind", "movie oder series")
        }
        val vote = c.body.intOrNull("vote")
        if (vote != null && vote !in -2..2) invalid("vote", "Bewertung von -2 bis 2")
        st.votes.removeAll { it.userId == u.id && it.id == id }
        if (vote != null) st.votes += VoteRec(u.id, kind, id, vote)
        obj("kind" to kind, "id" to id, "vote" to vote)
    }

    // ---- Progress ------------------------------------------------------------------------------------

    r.get("/api/progress/{videoId}") { c ->
        val st = c.store
        val u = c.requireUser()
        val v = st.requireVideo(u, c.p("videoId"))
        val p = st.progressOf(u, v.id) ?: notFound("Noch nicht angefangen.")
        progressJson(v.id, p)
    }

    r.put("/api/progress") { c ->
        val st = c.store
        val u = c.requireUser()
        val v = st.requireVideo(u, c.body.str("video_id"))
        val pos = c.body.double("position_seconds").coerceIn(0.0, v.durationSeconds)
        val completed = c.body.boolOrNull("completed") ?: false
        val p = st.progressFor(u, v.id)
        if (completed) { p.watched = true; p.position = 0.0 } else p.position = pos
        p.hidden = false
        p.updatedAt = st.isoNow()
        progressJson(v.id, p)
    }

    r.put("/api/progress/{videoId}/watched") { c ->
        val st = c.store
        val u = c.requireUser()
        val v = st.requireVideo(u, c.p("videoId"))
        val p = st.progressFor(u, v.id)
        p.watched = c.body.bool("watched")
        p.position = 0.0
        p.updatedAt = st.isoNow()
        progressJson(v.id, p)
    }

    r.put("/api/progress/series/{seriesId}/watched") { c ->
        val st = c.store
        val u = c.requireUser()
        val s = st.requireSeries(u, c.p("seriesId"))
        val w = c.body.bool("watched")
        val season = c.body.intOrNull("season")
        if (season != null && st.season(s.id, season) == null) notFound("Staffel nicht gefunden.")
        val eps = st.episodesOf(s.id).filter { season == null || it.seasonNumber == season }
        eps.forEach { e -> st.progressFor(u, e.id).apply { watched = w; position = 0.0; updatedAt = st.isoNow() } }
        val (done, total) = st.seriesCounts(u, s.id)
        obj("series_id" to s.id, "season" to season, "watched" to w, "updated" to eps.size, "watched_episodes" to done, "episode_count" to total)
    }

    // ---- Favourites ------------------------------------------------------------------------------------

    r.get("/api/favorites") { c ->
        val st = c.store
        val u = c.requireUser()
        val mine = st.favorites.filter { it.userId == u.id }.sortedByDescending { it.createdAt }
        val videos = mine.mapNotNull { f ->
            when (f.targetType) {
                "video" -> st.video(f.targetId ?: "")?.takeIf { st.canSeeVideo(u, it) }?.let { v ->
                    val s = v.seriesId?.let { st.seriesById(it) }
                    obj(
                        "video_id" to v.id, "title" to v.title, "poster_url" to (s?.let { posterOf(it) } ?: st.posterOf(v)),
                        "media_type" to v.mediaType, "year" to (v.year ?: s?.year), "series_title" to s?.title,
                        "series_id" to v.seriesId, "season_number" to v.seasonNumber, "episode_number" to v.episodeNumber,
                        "watched" to st.watched(u, v.id), "favorite_id" to f.id,
                    )
                }
                "series" -> st.seriesById(f.targetId ?: "")?.takeIf { st.canSeeItem(u, it.id) }?.let { s ->
                    val (w, total) = st.seriesCounts(u, s.id)
                    obj(
                        "video_id" to s.id, "title" to s.title, "poster_url" to posterOf(s), "media_type" to "series",
                        "year" to s.year, "season_count" to st.seasonsOf(s.id).count { it.number > 0 },
                        "episode_count" to total, "watched_episodes" to w, "watched" to (total > 0 && w == total),
                        "series_id" to s.id, "favorite_id" to f.id,
                    )
                }
                else -> null
            }
        }
        fun names(type: String) = mine.filter { it.targetType == type }.sortedBy { fold(it.name.orEmpty()) }
            .map { obj("id" to it.id, "name" to it.name) }
        obj("videos" to videos, "people" to names("person"), "studios" to names("studio"))
    }

    r.post("/api/favorites") { c ->
        val st = c.store
        val u = c.requireUser()
        val b = c.body
        val type = b.str("target_type")
        val (targetId, name) = when (type) {
            "video" -> st.requireVideo(u, b.str("video_id")).id to null
            "series" -> st.requireSeries(u, b.str("series_id")).id to null
            "person", "studio" -> null to b.str("name").trim().ifEmpty { invalid("name", "Name fehlt") }
            else -> invalid("target_type", "video, series, person oder studio")
        }
        val f = st.favorites.firstOrNull {
            it.userId == u.id && it.targetType == type && it.targetId == targetId && (name == null || fold(it.name.orEmpty()) == fold(name))
        } ?: Favorite(st.newId("fav"), u.id, type, targetId, name, st.isoNow()).also { st.favorites += it }
        obj("id" to f.id, "target_type" to f.targetType, "target_id" to f.targetId, "name" to f.name)
    }

    r.delete("/api/favorites/{id}") { c ->
        val u = c.requireUser()
        if (!c.store.favorites.removeAll { it.id == c.p("id") && it.userId == u.id }) notFound("Kein Favorit.")
        null
    }
    r.delete("/api/favorites/video/{videoId}") { c ->
        val u = c.requireUser()
        if (!c.store.favorites.removeAll { it.userId == u.id && it.targetType == "video" && it.targetId == c.p("videoId") }) notFound("Kein Favorit.")
        null
    }
    r.delete("/api/favorites/series/{seriesId}") { c ->
        val u = c.requireUser()
        if (!c.store.favorites.removeAll { it.userId == u.id && it.targetType == "series" && it.targetId == c.p("seriesId") }) notFound("Kein Favorit.")
        null
    }

    // ---- Lists ----------------------------------------------------------------------------------------

    r.get("/api/lists") { c ->
        val st = c.store
        val u = c.requireUser()
        arr(st.lists.filter { it.userId == u.id }.sortedBy { fold(it.name) }.map { st.userListJson(it) })
    }

    fun checkName(st: Store, u: User, name: String, except: String? = null): String {
        val n = name.trim()
        if (n.isEmpty()) invalid("name", "Der Name fehlt.")
        if (n.length > 60) invalid("name", "Höchstens 60 Zeichen.")
        if (st.lists.any { it.userId == u.id && it.id != except && fold(it.name) == fold(n) }) throw ApiError(409, "Eine Liste „$n“ gibt es schon.")
        return n
    }

    r.post("/api/lists") { c ->
        val st = c.store
        val u = c.requireUser()
        val l = UserListRec(st.newId("liste"), u.id, checkName(st, u, c.body.str("name")), createdAt = st.isoNow())
        st.lists += l
        st.userListJson(l)
    }

    r.get("/api/lists/{id}") { c ->
        val st = c.store
        val u = c.requireUser()
        val l = st.ownList(u, c.p("id"))
        obj("id" to l.id, "name" to l.name, "videos" to l.items.mapNotNull { st.listVideo(it) })
    }

    r.patch("/api/lists/{id}") { c ->
        val st = c.store
        val u = c.requireUser()
        val l = st.ownList(u, c.p("id"))
        l.name = checkName(st, u, c.body.str("name"), l.id)
        st.userListJson(l)
    }

    r.delete("/api/lists/{id}") { c ->
        val u = c.requireUser()
        val l = c.store.ownList(u, c.p("id"))
        c.store.lists.remove(l)
        null
    }

    r.post("/api/lists/{id}/items") { c ->
        val st = c.store
        val u = c.requireUser()
        val l = st.ownList(u, c.p("id"))
        val id = c.body.str("video_id")
        val ok = st.video(id)?.let { st.canSeeVideo(u, it) } ?: st.seriesById(id)?.let { st.canSeeItem(u, it.id) } ?: false
        if (!ok) notFound("Titel nicht gefunden.")
        if (id !in l.items) l.items += id
        st.userListJson(l)
    }

    r.delete("/api/lists/{id}/items/{videoId}") { c ->
        val u = c.requireUser()
        val l = c.store.ownList(u, c.p("id"))
        if (!l.items.remove(c.p("videoId"))) notFound("Nicht in der Liste.")
        null
    }

    // ---- People -----------------------------------------------------------------------------------------

    r.get("/api/persons/resolve") { c ->
        val st = c.store
        c.requireUser()
        val tvdb = c.qInt("tvdb_person_id")
        val name = c.q("name")
        val p = tvdb?.let { t -> st.persons.firstOrNull { it.tvdbId == t } }
            ?: name?.let { n -> st.persons.firstOrNull { fold(it.name) == fold(n) } }
            ?: notFound("Person nicht gefunden.")
        obj("tmdb_id" to p.tmdbId, "name" to p.name)
    }

    r.get("/api/persons/{tmdbId}") { c ->
        val st = c.store
        val u = c.requireUser()
        val p = st.person(c.pInt("tmdbId")) ?: notFound("Person nicht gefunden.")
        val (items, roles, episodes) = st.appearances(u, p.tmdbId, null)
        val birth = p.birthday?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }
        val end = p.deathday?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() } ?: st.today()
        val requestable = st.reqTitles.filter { t -> st.libraryMatch(t) == null }
            .mapNotNull { t -> st.castMatches(t.cast, p.tmdbId, null)?.let { t to it } }
            .sortedByDescending { it.first.popularity }
            .map { (t, c2) -> st.reqItem(t, c2.character, p.department) }
        obj(
            "tmdb_id" to p.tmdbId, "name" to p.name, "photo_url" to photoOf(p), "department" to p.department,
            "birthday" to p.birthday, "deathday" to p.deathday,
            "age" to birth?.let { java.time.Period.between(it, end).years },
            "biography" to p.biography, "items" to items, "roles" to roles, "episodes" to episodes,
            "requestable" to requestable,
        )
    }

    r.get("/api/people") { c ->
        val st = c.store
        val u = c.requireUser()
        val type = c.q("type") ?: "person"
        val name = c.q("name") ?: invalid("name", "Name fehlt")
        val fav = st.favorites.firstOrNull { it.userId == u.id && it.targetType == type && fold(it.name.orEmpty()) == fold(name) }
        if (type == "studio") {
            val ids = st.visibleMovies(u).filter { m -> m.studios.any { fold(it) == fold(name) } }.map { it.id } +
                st.visibleSeries(u).filter { s -> s.studios.any { fold(it) == fold(name) } }.map { it.id }
            obj("type" to type, "name" to name, "items" to ids.mapNotNull { st.catalogItem(u, it) }, "episodes" to emptyList<Any>(),
                "roles" to emptyMap<String, String>(), "is_favorite" to (fav != null), "favorite_id" to fav?.id)
        } else {
            val p = st.persons.firstOrNull { fold(it.name) == fold(name) }
            val (items, roles, episodes) = st.appearances(u, p?.tmdbId, name)
            obj("type" to type, "name" to name, "tmdb_id" to p?.tmdbId, "photo_url" to p?.let { photoOf(it) },
                "items" to items, "roles" to roles, "episodes" to episodes,
                "is_favorite" to (fav != null), "favorite_id" to fav?.id)
        }
    }

    // ---- Public files ----------------------------------------------------------------------------------

    r.get("/api/images/{kind}/{id}/{file}", locked = false) { c ->
        val type = c.p("file").substringBefore('.')
        val rgb = synchronized(c.store) { c.store.imageColor(c.p("kind"), c.p("id"), type) }
        val (w, h) = imageSize(type)
        val png = pngCache.getOrPut("$w/$h/$rgb") { Png.solid(w, h, rgb) }
        c.send(200, png, "image/png", mapOf("Cache-Control" to "public, max-age=3600"))
        null
    }

    r.get("/api/uploads/{id}/{name}", locked = false) { c ->
        val up = synchronized(c.store) { c.store.uploads[c.p("id")] } ?: notFound("Datei nicht gefunden.")
        c.send(200, up.bytes, up.mime)
        null
    }

    r.get("/api/branding") { c ->
        val st = c.store
        JsonObject(st.branding.associate { it.slot to j(it.uploadId?.let { id -> st.uploadUrl(id) }) })
    }

    r.get("/app/changelog.json") { c -> arr(c.store.changelog) }

    r.get("/app/{file}") { c ->
        val st = c.store
        val file = c.p("file")
        val upd = st.update ?: notFound()
        val versionName = (upd["version_name"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: "0"
        val apkName = "beltevia-media-$versionName.apk"
        when (file) {
            "android.json", "windows.json", "update.json" ->
                JsonObject(upd + mapOf("apk" to j("/app/$apkName"), "sha256" to j(sha256Hex(fakeApk(versionName)))))
            apkName -> { c.send(200, fakeApk(versionName), "application/vnd.android.package-archive"); null }
            else -> notFound()
        }
    }
}
