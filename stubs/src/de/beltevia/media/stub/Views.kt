// Stand-in for the Beltevia media server: how its records look on the wire (JSON keys as the app's
// models name them; models the app lacks use snake_case of their Kotlin property names).
package de.beltevia.media.stub

import kotlinx.serialization.json.JsonObject

// ---- Image addresses (placeholders served by /api/images/…) ------------------------------------

fun imageUrl(kind: String, id: Any, type: String) = "/api/images/$kind/$id/$type.png"

fun Store.posterOf(v: Video): String = v.posterUrl ?: if (v.mediaType == "episode") stillOf(v) else imageUrl("video", v.id, "poster")
fun Store.stillOf(v: Video): String = v.stillUrl ?: imageUrl("video", v.id, "still")
fun Store.backdropOf(v: Video): String = v.backdropUrl
    ?: v.seriesId?.let { seriesById(it) }?.let { backdropOf(it) } ?: imageUrl("video", v.id, "backdrop")
fun posterOf(s: Series): String = s.posterUrl ?: imageUrl("series", s.id, "poster")
fun backdropOf(s: Series): String = s.backdropUrl ?: imageUrl("series", s.id, "backdrop")
fun logoOf(s: Series): String = s.logoUrl ?: imageUrl("series", s.id, "logo")
fun Store.posterOf(season: Season): String = season.posterUrl
    ?: seriesById(season.seriesId)?.let { imageUrl("season", season.id, "poster") } ?: imageUrl("season", season.id, "poster")
fun photoOf(p: Person) = imageUrl("person", p.tmdbId, "photo")
fun posterOf(t: ReqTitle) = imageUrl("req", t.tmdbId, "poster")
fun backdropOf(t: ReqTitle) = imageUrl("req", t.tmdbId, "backdrop")

// ---- Labels ------------------------------------------------------------------------------------------

val LANGUAGE_NAMES = mapOf(
    "de" to "Deutsch", "en" to "Englisch", "fr" to "Französisch", "es" to "Spanisch",
    "it" to "Italienisch", "ja" to "Japanisch", "nl" to "Niederländisch",
)

fun channelsLabel(c: Int) = when (c) { 1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; else -> "$c Kanäle" }

fun resolutionLabel(h: Int) = when {
    h >= 2000 -> "4K"
    h >= 1000 -> "1080p"
    h >= 700 -> "720p"
    h >= 560 -> "576p"
    else -> "${h}p"
}

fun audioLabel(a: Audio?) = a?.let {
    listOfNotNull(LANGUAGE_NAMES[it.language] ?: it.language, "${it.codec.uppercase()} ${channelsLabel(it.channels)}").joinToString(" · ")
}

fun seasonName(number: Int, name: String?) = name ?: if (number == 0) "Specials" else "Staffel $number"

// ---- Catalogue ---------------------------------------------------------------------------------------

fun Store.castJson(refs: List<CastRef>) = refs.map { c ->
    val p = c.person?.let { person(it) }
    obj(
        "name" to (p?.name ?: c.name),
        "character" to c.character,
        "image" to p?.let { photoOf(it) },
        "tmdb_person_id" to c.person,
        "tvdb_person_id" to (c.tvdb ?: p?.tvdbId),
    )
}

/** A film or series as the app's CatalogItem (grids, rows, search, people, similar). */
fun Store.catalogItem(u: User, id: String, reason: String? = null): JsonObject? {
    val v = video(id)?.takeIf { it.mediaType == "movie" }
    if (v != null) {
        val libs = librariesOf(v.id)
        return obj(
            "id" to v.id, "title" to v.title, "kind" to "movie",
            "poster_url" to posterOf(v), "backdrop_url" to backdropOf(v),
            "watched" to watched(u, v.id), "added_at" to v.addedAt, "reason" to reason,
            "year" to v.year, "sort_title" to (v.sortTitle ?: v.title),
            "library_id" to libs.firstOrNull { u.libraryIds.isEmpty() || it.id in u.libraryIds }?.id,
            "library_ids" to libs.map { it.id },
            "genres" to genreNames(v.genres), "studios" to v.studios,
            "duration_seconds" to v.durationSeconds, "rating" to v.rating,
            "position_seconds" to (progressOf(u, v.id)?.position ?: 0.0),
            "is_favorite" to isFavorite(u, "video", v.id),
        )
    }
    val s = seriesById(id) ?: return null
    val (w, total) = seriesCounts(u, s.id)
    val libs = librariesOf(s.id)
    return obj(
        "id" to s.id, "title" to s.title, "kind" to "series",
        "poster_url" to posterOf(s), "backdrop_url" to backdropOf(s),
        "watched" to (total > 0 && w == total), "added_at" to lastAdded(s), "reason" to reason,
        "year" to s.year, "sort_title" to (s.sortTitle ?: s.title),
        "library_id" to libs.firstOrNull { u.libraryIds.isEmpty() || it.id in u.libraryIds }?.id,
        "library_ids" to libs.map { it.id },
        "genres" to genreNames(s.genres), "studios" to s.studios,
        "episode_count" to total, "watched_episodes" to w,
        "season_count" to seasonsOf(s.id).count { it.number > 0 },
        "rating" to s.rating,
        "is_favorite" to isFavorite(u, "series", s.id),
    )
}

/** A series counts as added when its newest episode was. */
fun Store.lastAdded(s: Series): String = (episodesOf(s.id).map { it.addedAt } + s.addedAt).max()

fun Store.videoJson(u: User, v: Video): JsonObject {
    val s = v.seriesId?.let { seriesById(it) }
    val chain = s?.let { regularEpisodes(it.id) }.orEmpty()
    val idx = chain.indexOfFirst { it.id == v.id }
    return obj(
        "id" to v.id, "title" to v.title, "original_title" to v.originalTitle, "description" to v.description,
        "duration_seconds" to v.durationSeconds, "media_type" to v.mediaType,
        "series_title" to s?.title, "season_number" to v.seasonNumber, "episode_number" to v.episodeNumber,
        "year" to (v.year ?: s?.year), "poster_url" to (if (s != null) posterOf(s) else posterOf(v)),
        "backdrop_url" to backdropOf(v), "still_url" to if (v.mediaType == "episode") stillOf(v) else null,
        "cast" to castJson(if (s != null) s.cast + v.cast else v.cast),
        "genres" to genreNames(if (s != null && v.genres.isEmpty()) s.genres else v.genres),
        "studios" to (if (s != null && v.studios.isEmpty()) s.studios else v.studios),
        "is_favorite" to isFavorite(u, "video", v.id), "watched" to watched(u, v.id),
        "series_id" to v.seriesId,
        "next_episode_id" to (if (idx >= 0) chain.getOrNull(idx + 1)?.id else null),
        "prev_episode_id" to (if (idx > 0) chain[idx - 1].id else null),
        "resolution_label" to resolutionLabel(v.height), "audio_label" to audioLabel(v.audio.firstOrNull()),
        "aired" to v.aired,
        "intro_start" to v.introStart, "intro_end" to v.introEnd, "credits_start" to v.creditsStart,
        "recap_start" to v.recapStart, "recap_end" to v.recapEnd,
        "preview_start" to v.previewStart, "preview_end" to v.previewEnd,
        "library_id" to (s?.let { librariesOf(it.id) } ?: librariesOf(v.id)).firstOrNull()?.id,
        "added_at" to v.addedAt, "rating" to v.rating,
    )
}

fun Store.episodeBrief(u: User, v: Video) = obj(
    "id" to v.id, "season_number" to v.seasonNumber, "episode_number" to v.episodeNumber,
    "title" to v.title, "description" to v.description, "still_url" to stillOf(v),
    "duration_seconds" to v.durationSeconds, "aired" to v.aired,
    "watched" to watched(u, v.id), "position_seconds" to (progressOf(u, v.id)?.position ?: 0.0),
    "series_id" to v.seriesId,
)

fun Store.seasonBrief(u: User, season: Season): JsonObject {
    val eps = episodesOf(season.seriesId).filter { it.seasonNumber == season.number }
    return obj(
        "id" to season.id, "number" to season.number, "name" to seasonName(season.number, season.name),
        "year" to (season.year ?: eps.mapNotNull { it.aired?.take(4)?.toIntOrNull() }.minOrNull()),
        "episode_count" to eps.size, "watched_count" to eps.count { watched(u, it.id) },
        "poster_url" to posterOf(season), "series_id" to season.seriesId,
    )
}

fun Store.seriesBrief(s: Series) = obj(
    "id" to s.id, "title" to s.title, "poster_url" to posterOf(s), "backdrop_url" to backdropOf(s), "logo_url" to logoOf(s),
)

fun Store.seriesJson(u: User, s: Series): JsonObject {
    val eps = regularEpisodes(s.id)
    return obj(
        "id" to s.id, "title" to s.title, "original_title" to s.originalTitle, "description" to s.description,
        "year" to s.year, "poster_url" to posterOf(s), "backdrop_url" to backdropOf(s), "logo_url" to logoOf(s),
        "cast" to castJson(s.cast), "genres" to genreNames(s.genres), "studios" to s.studios,
        "seasons" to seasonsOf(s.id).map { seasonBrief(u, it) },
        "episode_count" to eps.size,
        "watched_count" to eps.count { watched(u, it.id) },
        "next_episode" to nextEpisode(u, s.id)?.let { episodeBrief(u, it) },
        "is_favorite" to isFavorite(u, "series", s.id),
        "library_id" to librariesOf(s.id).firstOrNull()?.id,
        "rating" to s.rating,
    )
}

fun Store.seasonJson(u: User, s: Series, season: Season): JsonObject {
    val all = seasonsOf(s.id)
    val i = all.indexOfFirst { it.id == season.id }
    val eps = episodesOf(s.id).filter { it.seasonNumber == season.number }
    return obj(
        "id" to season.id, "number" to season.number, "name" to seasonName(season.number, season.name),
        "description" to season.description, "poster_url" to posterOf(season),
        "year" to (season.year ?: eps.mapNotNull { it.aired?.take(4)?.toIntOrNull() }.minOrNull()),
        "series" to seriesBrief(s),
        "episodes" to eps.map { episodeBrief(u, it) },
        "prev_season" to all.getOrNull(i - 1)?.number,
        "next_season" to all.getOrNull(i + 1)?.number,
    )
}

fun progressJson(videoId: String, p: ProgressRec?) = obj(
    "video_id" to videoId, "position_seconds" to (p?.position ?: 0.0), "completed" to (p?.watched ?: false),
    "updated_at" to p?.updatedAt,
)

fun Store.meJson(u: User) = obj(
    "id" to u.id, "email" to u.email, "display_name" to u.displayName, "is_admin" to u.isAdmin,
    "password_change_deadline" to u.passwordChangeDeadline, "random_skip_watched" to u.randomSkipWatched,
    "skip_intro_auto" to u.skipIntroAuto, "library_order" to u.libraryOrder, "theme" to u.theme,
    "has_switch_pin" to (u.switchPin != null), "totp_configured" to (u.totpSecret != null),
)

/** The user's libraries: own order first, the rest by name. */
fun Store.librariesFor(u: User): List<Library> {
    val visible = visibleLibraries(u).sortedBy { fold(it.name) }
    val order = u.libraryOrder.orEmpty()
    return visible.sortedBy { lib -> order.indexOf(lib.id).let { if (it < 0) Int.MAX_VALUE else it } }
}

fun libraryJson(l: Library) = obj("id" to l.id, "name" to l.name, "media_type" to l.mediaType)

fun displayNameOf(u: User?) = u?.displayName ?: u?.firstName ?: "Unbekannt"

// ---- Requests ----------------------------------------------------------------------------------------

fun Store.reqItem(t: ReqTitle, role: String? = null, department: String? = null) = obj(
    "media_type" to t.mediaType, "tmdb_id" to t.tmdbId, "title" to t.title, "poster_url" to posterOf(t),
    "year" to t.year, "department" to department, "overview" to t.overview, "role" to role,
    "rating" to t.rating, "in_library" to (libraryMatch(t) != null), "backdrop_url" to backdropOf(t),
)

fun Store.wishJson(w: WishRec, viewer: User?): JsonObject {
    val owner = userById(w.userId)
    val t = w.tmdbId?.let { reqTitle(w.mediaType, it) }
    val poster = t?.let { posterOf(it) }
        ?: w.seriesId?.let { seriesById(it) }?.let { posterOf(it) }
        ?: w.videoId?.let { video(it) }?.let { posterOf(it) }
    return obj(
        "id" to w.id, "status" to w.status, "media_type" to w.mediaType, "tmdb_id" to w.tmdbId,
        "seasons" to w.seasons, "future_seasons" to w.futureSeasons, "improvements" to w.improvements,
        "title" to w.title, "year" to w.year, "poster_url" to poster,
        "auto_created" to w.autoCreated, "user_name" to displayNameOf(owner), "user_id" to w.userId,
        "user_email" to (if (viewer?.isAdmin == true || viewer?.id == w.userId) owner?.email else null),
        "created_at" to w.createdAt, "updated_at" to w.updatedAt, "note" to w.note,
        "decision_note" to w.decisionNote, "video_id" to w.videoId, "series_id" to w.seriesId,
        "mine" to (viewer?.id == w.userId), "counts" to w.counts,
    )
}

// ---- Suggestions -------------------------------------------------------------------------------------

fun Store.suggestionJson(s: SuggestionRec, viewer: User): JsonObject {
    val author = userById(s.userId)
    val mine = s.userId == viewer.id
    return obj(
        "id" to s.id, "area" to s.area, "area_label" to (suggestionAreas.firstOrNull { it.id == s.area }?.label ?: s.area),
        "title" to s.title, "description" to s.description, "status" to s.status,
        "status_label" to (suggestionStatuses.firstOrNull { it.id == s.status }?.label ?: s.status),
        "admin_reply" to s.adminReply, "author" to displayNameOf(author),
        "author_email" to (if (viewer.isAdmin) author?.email else null),
        "mine" to mine, "votes" to s.votes.size, "voted" to (viewer.id in s.votes),
        "image_url" to s.imageId?.let { uploadUrl(it) },
        "editable" to (mine && s.status == (suggestionStatuses.firstOrNull()?.id ?: "neu")),
        "created_at" to s.createdAt, "notified_at" to s.notifiedAt,
    )
}

fun Store.uploadUrl(id: String) = uploads[id]?.let { "/api/uploads/${it.id}/${it.name}" }

// ---- Admin ---------------------------------------------------------------------------------------------

fun adminUserJson(u: User) = obj(
    "id" to u.id, "email" to u.email, "is_admin" to u.isAdmin, "is_active" to u.isActive,
    "created_at" to u.createdAt, "library_ids" to u.libraryIds, "totp_configured" to (u.totpSecret != null),
    "password_change_deadline" to u.passwordChangeDeadline, "display_name" to u.displayName,
    "first_name" to u.firstName, "theme" to u.theme, "skip_intro_auto" to u.skipIntroAuto,
    "random_skip_watched" to u.randomSkipWatched, "wish_movie_limit" to u.wishMovieLimit,
    "wish_series_limit" to u.wishSeriesLimit, "has_switch_pin" to (u.switchPin != null),
    "last_activity" to u.lastActivity,
)

fun Store.playSessionJson(p: PlaybackSession): JsonObject {
    val v = video(p.videoId)
    val s = v?.seriesId?.let { seriesById(it) }
    val u = userById(p.userId)
    val title = when {
        v == null -> p.videoId
        s != null -> "${s.title} · S${v.seasonNumber} E${v.episodeNumber} · ${v.title}"
        else -> v.title
    }
    return obj(
        "play_id" to p.playId, "video_id" to p.videoId, "title" to title, "user_id" to p.userId,
        "email" to (u?.email ?: ""), "display_name" to u?.displayName,
        "state" to p.state, "position" to p.position, "duration" to (p.duration ?: v?.durationSeconds),
        "mode" to p.mode, "session_id" to p.sessionId, "quality" to p.quality, "quality_label" to p.qualityLabel,
        "quality_auto" to p.qualityAuto, "bitrate" to p.bitrate, "audio_index" to p.audioIndex,
        "buffered" to p.buffered, "width" to p.width, "height" to p.height, "fullscreen" to p.fullscreen,
        "reason" to p.reason, "subtitle" to p.subtitle, "poster_url" to v?.let { posterOf(it) },
        "started_at" to iso(p.startedAt), "last_seen" to iso(p.lastSeen),
        "ended_at" to p.endedAt?.let { iso(it) }, "end_reason" to p.endReason,
        "pending_command" to p.command,
    )
}
