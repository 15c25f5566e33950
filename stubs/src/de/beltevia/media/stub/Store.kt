// Stand-in for the Beltevia media server: its whole state, in memory, loaded at start from the seed
// file (stubs/seed.json; keys are snake_case of the properties below).
@file:OptIn(ExperimentalSerializationApi::class)

package de.beltevia.media.stub

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject

// ---- Entities (also the seed format) -------------------------------------------------------------

@Serializable
class User(
    val id: String,
    var email: String,
    /** Plain in the seed; a PBKDF2 hash once loaded. */
    var password: String,
    var displayName: String? = null,
    var firstName: String? = null,
    var isAdmin: Boolean = false,
    var isActive: Boolean = true,
    var createdAt: String = "2024-01-01T09:00:00Z",
    var totpSecret: String? = null,
    /** Sign-in must set up two-factor login when no secret exists yet. */
    var totpRequired: Boolean = false,
    /** Sign-in answers password_change_required. */
    var passwordExpired: Boolean = false,
    var passwordChangeDeadline: String? = null,
    var randomSkipWatched: Boolean = true,
    var skipIntroAuto: Boolean = false,
    var libraryOrder: List<String>? = null,
    var theme: String? = null,
    var switchPin: String? = null,
    /** Empty = all libraries. */
    var libraryIds: List<String> = emptyList(),
    var wishMovieLimit: Int? = null,
    var wishSeriesLimit: Int? = null,
    var recoveryCodes: List<String> = emptyList(),
    var recoveryCreated: Long? = null,
    var lastTotpStep: Long = -1,
    var lastActivity: String? = null,
)

@Serializable
class Library(
    val id: String,
    var name: String,
    var mediaType: String = "movie",
    var path: String? = null,
    /** English genre names: titles of these genres belong here too. */
    var genres: List<String> = emptyList(),
    var includeIds: List<String> = emptyList(),
    var excludeIds: List<String> = emptyList(),
    var lastScan: String? = null,
)

@Serializable
class Genre(val id: String, var name: String, var en: String? = null)

@Serializable
class Person(
    val tmdbId: Int,
    var name: String,
    var tvdbId: Int? = null,
    var department: String? = null,
    var birthday: String? = null,
    var deathday: String? = null,
    var biography: String? = null,
    var color: String? = null,
)

/** A cast entry: a known person (tmdb id) or only a name (optionally a TheTVDB id). */
@Serializable
class CastRef(val person: Int? = null, val name: String? = null, val character: String? = null, val tvdb: Int? = null)

@Serializable
class Audio(val language: String? = null, val title: String? = null, val codec: String = "aac", val channels: Int = 2)

@Serializable
class Sub(
    val id: String,
    val kind: String = "text",
    val format: String = "srt",
    val language: String? = null,
    val title: String? = null,
    val forced: Boolean = false,
    val external: Boolean = false,
)

/** A film or an episode. */
@Serializable
class Video(
    val id: String,
    var title: String,
    var originalTitle: String? = null,
    var sortTitle: String? = null,
    var description: String? = null,
    var year: Int? = null,
    var durationSeconds: Double = 5400.0,
    var mediaType: String = "movie",
    var libraryId: String? = null,
    var seriesId: String? = null,
    var seasonNumber: Int? = null,
    var episodeNumber: Int? = null,
    var aired: String? = null,
    /** Genre ids. */
    var genres: List<String> = emptyList(),
    var studios: List<String> = emptyList(),
    var cast: List<CastRef> = emptyList(),
    var tmdbId: Int? = null,
    var imdbId: String? = null,
    var addedAt: String = "2024-01-01T09:00:00Z",
    var color: String? = null,
    var posterUrl: String? = null,
    var backdropUrl: String? = null,
    var stillUrl: String? = null,
    var logoUrl: String? = null,
    var height: Int = 1080,
    var videoCodec: String = "h264",
    var container: String = "mkv",
    var tenBit: Boolean = false,
    var bitrate: Long = 6_000_000,
    var audio: List<Audio> = listOf(Audio("de", "Deutsch", "ac3", 6)),
    var subtitles: List<Sub> = emptyList(),
    var introStart: Double? = null,
    var introEnd: Double? = null,
    var creditsStart: Double? = null,
    var recapStart: Double? = null,
    var recapEnd: Double? = null,
    var previewStart: Double? = null,
    var previewEnd: Double? = null,
    var segmentsLocked: Boolean = false,
    var segmentsSource: String? = null,
    var segmentsCheckedAt: String? = null,
    var suspicious: String? = null,
    var metadataLocked: Boolean = false,
    var status: String = "active",
    var filePath: String? = null,
    var extraFiles: List<String> = emptyList(),
    var rating: Double? = null,
    /** The file itself is damaged: direct play fails and only conversion works. */
    var brokenDirect: Boolean = false,
)

@Serializable
class Series(
    val id: String,
    var title: String,
    var originalTitle: String? = null,
    var sortTitle: String? = null,
    var description: String? = null,
    var year: Int? = null,
    var libraryId: String? = null,
    var genres: List<String> = emptyList(),
    var studios: List<String> = emptyList(),
    var cast: List<CastRef> = emptyList(),
    var tvdbId: Int? = null,
    var tmdbId: Int? = null,
    var addedAt: String = "2024-01-01T09:00:00Z",
    var color: String? = null,
    var posterUrl: String? = null,
    var backdropUrl: String? = null,
    var logoUrl: String? = null,
    var status: String = "active",
    var metadataLocked: Boolean = false,
    var segmentsLocked: Boolean = false,
    var folderPath: String = "",
    var introLength: Double = 60.0,
    var creditsLength: Double = 90.0,
    var rating: Double? = null,
)

@Serializable
class Season(
    val id: String,
    val seriesId: String,
    var number: Int,
    var name: String? = null,
    var description: String? = null,
    var year: Int? = null,
    var posterUrl: String? = null,
    var segmentsLocked: Boolean = false,
)

/** The stand-in for the online title database (TMDB / TheTVDB) behind requests and identification. */
@Serializable
class ReqTitle(
    val tmdbId: Int,
    val mediaType: String,
    var title: String,
    var originalTitle: String? = null,
    var year: Int? = null,
    var overview: String? = null,
    /** ReqGenre ids. */
    var genres: List<Int> = emptyList(),
    var rating: Double? = null,
    var popularity: Double = 0.0,
    var releaseDate: String? = null,
    var tagline: String? = null,
    var certification: String? = null,
    var runtime: Int? = null,
    var director: String? = null,
    var networks: List<String> = emptyList(),
    var inProduction: Boolean = false,
    var trailerUrl: String? = null,
    var episodeRuntime: Int? = null,
    var seasons: List<ReqSeasonSeed> = emptyList(),
    var cast: List<CastRef> = emptyList(),
    var providers: List<Int> = emptyList(),
    var tvdbId: Int? = null,
    var imdbId: String? = null,
    var color: String? = null,
)

@Serializable
class ReqSeasonSeed(val number: Int, var name: String? = null, var episodeCount: Int = 10, var airDate: String? = null)

@Serializable
class ReqGenreSeed(val id: Int, val name: String, val en: String? = null)

@Serializable
class Provider(val id: Int, val name: String, val color: String? = null)

@Serializable
class ProgressRec(
    val userId: String,
    val videoId: String,
    var position: Double = 0.0,
    var watched: Boolean = false,
    var updatedAt: String = "2024-01-01T09:00:00Z",
    /** Removed from "continue watching" until the next progress report. */
    var hidden: Boolean = false,
)

@Serializable
class Favorite(
    val id: String,
    val userId: String,
    val targetType: String,
    var targetId: String? = null,
    var name: String? = null,
    var createdAt: String = "2024-01-01T09:00:00Z",
)

@Serializable
class UserListRec(
    val id: String,
    val userId: String,
    var name: String,
    var items: MutableList<String> = mutableListOf(),
    var createdAt: String = "2024-01-01T09:00:00Z",
)

@Serializable
class VoteRec(val userId: String, val kind: String, val id: String, var vote: Int)

@Serializable
class WishRec(
    val id: String,
    var userId: String,
    var mediaType: String,
    var tmdbId: Int? = null,
    var title: String,
    var year: Int? = null,
    /** null = whole series, empty = only future seasons. */
    var seasons: List<Int>? = null,
    var futureSeasons: Boolean = false,
    var note: String? = null,
    var improvements: List<String>? = null,
    var videoId: String? = null,
    var seriesId: String? = null,
    var status: String = "pending",
    var autoCreated: Boolean = false,
    /** Counts toward the user's limit (not when an admin requested it for them). */
    var counts: Boolean = true,
    var createdAt: String = "2024-01-01T09:00:00Z",
    var updatedAt: String? = null,
    var decisionNote: String? = null,
    var createdBy: String? = null,
)

@Serializable
class SuggestionRec(
    val id: String,
    val userId: String,
    var area: String,
    var title: String,
    var description: String,
    var status: String = "neu",
    var adminReply: String? = null,
    var votes: MutableList<String> = mutableListOf(),
    var imageId: String? = null,
    var createdAt: String = "2024-01-01T09:00:00Z",
    var notifiedAt: String? = null,
)

@Serializable
class Opt(val id: String, val label: String)

@Serializable
class MailText(var subject: String = "", var text: String = "", var button: String = "")

@Serializable
class MailLayoutRec(var header: String = "", var footer: String = "", var accent: String = "#c0392b", var logo: String = "an")

@Serializable
class MailTemplateRec(
    val key: String,
    val name: String,
    val description: String = "",
    val placeholders: Map<String, String> = emptyMap(),
    val hasLink: Boolean = false,
    val default: MailText = MailText(),
    var current: MailText? = null,
)

@Serializable
class SmtpRec(
    var host: String? = null,
    var port: Int? = null,
    var user: String? = null,
    var password: String? = null,
    var starttls: Boolean = true,
    var sender: String? = null,
)

@Serializable
class SettingsRec(
    var movieMetadataPriority: List<String> = listOf("tmdb", "omdb"),
    var scanIntervalMinutes: Int? = null,
    var smtp: SmtpRec = SmtpRec(),
    var maxTranscodes: Int = 4,
    var gpu: String? = null,
)

@Serializable
class TelegramEventRec(var enabled: Boolean = false, var template: String = "")

@Serializable
class TelegramRec(
    var new: TelegramEventRec = TelegramEventRec(),
    var available: TelegramEventRec = TelegramEventRec(),
    var defaults: Map<String, String> = emptyMap(),
    var placeholders: Map<String, String> = emptyMap(),
    var botToken: String? = null,
    var chatId: String? = null,
)

@Serializable
class WishLimitsRec(var movie: Int = 5, var series: Int = 2, var days: Int = 7)

@Serializable
class BrandingSlot(val slot: String, val label: String, var uploadId: String? = null)

@Serializable
class InfoSeed(val name: String = "Beltevia Media", val apiVersion: Int = 1, val features: List<String> = emptyList())

@Serializable
class Seed(
    val info: InfoSeed = InfoSeed(),
    val users: List<User> = emptyList(),
    val libraries: List<Library> = emptyList(),
    val genres: List<Genre> = emptyList(),
    val persons: List<Person> = emptyList(),
    val videos: List<Video> = emptyList(),
    val series: List<Series> = emptyList(),
    val seasons: List<Season> = emptyList(),
    val reqTitles: List<ReqTitle> = emptyList(),
    val reqGenres: List<ReqGenreSeed> = emptyList(),
    val providers: List<Provider> = emptyList(),
    val progress: List<ProgressRec> = emptyList(),
    val favorites: List<Favorite> = emptyList(),
    val lists: List<UserListRec> = emptyList(),
    val votes: List<VoteRec> = emptyList(),
    val wishes: List<WishRec> = emptyList(),
    val suggestions: List<SuggestionRec> = emptyList(),
    val suggestionAreas: List<Opt> = emptyList(),
    val suggestionStatuses: List<Opt> = emptyList(),
    val mailLayout: MailLayoutRec = MailLayoutRec(),
    val mailLayoutDefault: MailLayoutRec = MailLayoutRec(),
    val mailTemplates: List<MailTemplateRec> = emptyList(),
    val settings: SettingsRec = SettingsRec(),
    val telegram: TelegramRec = TelegramRec(),
    val wishLimits: WishLimitsRec = WishLimitsRec(),
    val branding: List<BrandingSlot> = emptyList(),
    val changelog: List<JsonObject> = emptyList(),
    val update: JsonObject? = null,
    val accessTokenSeconds: Long = 900,
    val refreshTokenSeconds: Long = 30L * 24 * 3600,
)

// ---- Runtime-only records --------------------------------------------------------------------------

class TokenRec(val userId: String, val expires: Long, var revoked: Boolean = false)
class SetupRec(val userId: String, val secret: String, val expires: Long)
class CodeRec(val code: String, val expires: Long)
class Upload(val id: String, val bytes: ByteArray, val mime: String, val name: String)
class OutMail(val channel: String, val to: String, val subject: String, val text: String, val at: String) {
    override fun toString() = "[$channel an $to] $subject\n$text"
}

/** One player (play_id) as the heartbeats report it. */
class PlaybackSession(val playId: String, val userId: String, var videoId: String, val startedAt: Long) {
    var lastSeen = startedAt
    var state = "playing"
    var position = 0.0
    var duration: Double? = null
    var mode: String? = null
    var sessionId: String? = null
    var quality: String? = null
    var qualityLabel: String? = null
    var qualityAuto = false
    var bitrate: Long? = null
    var audioIndex: Int? = null
    var buffered: Double? = null
    var width: Int? = null
    var height: Int? = null
    var fullscreen = true
    var reason: String? = null
    var subtitle: String? = null
    var command: JsonObject? = null
    var lastAck: String? = null
    var stopAcked = false
    var endedAt: Long? = null
    var endReason: String? = null
}

/** One stream handed out by /play (HLS conversion or a direct file). */
class StreamSession(
    val id: String,
    val userId: String,
    val videoId: String,
    val mode: String,
    val offset: Double,
    val duration: Double,
    val quality: String,
    val qualityLabel: String,
    val bitrate: Long,
    val audioIndex: Int,
    val subtitle: String?,
    val burned: Boolean,
    val started: Long,
    /** Direct-play links are self-authenticating and expire. */
    val expires: Long,
) {
    var lastAccess = started
}

class JobItem(val id: String, val title: String, val effect: () -> Unit)
class Lane(val key: String, val label: String) {
    val queue = ArrayDeque<JobItem>()
    var runningSince = 0L
    var done = 0
}

// ---- The store ---------------------------------------------------------------------------------------

class Store(seed: Seed) {
    var offsetMillis = 0L
    fun now(): Long = System.currentTimeMillis() + offsetMillis
    fun isoNow(): String = iso(now())
    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC).toLocalDate()
    fun parseIso(s: String?): Long? = s?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    var info = seed.info
    val users = seed.users.toMutableList()
    val libraries = seed.libraries.toMutableList()
    val genres = seed.genres.toMutableList()
    val persons = seed.persons.toMutableList()
    val videos = seed.videos.toMutableList()
    val series = seed.series.toMutableList()
    val seasons = seed.seasons.toMutableList()
    val reqTitles = seed.reqTitles.toMutableList()
    val reqGenres = seed.reqGenres
    val providers = seed.providers
    val progress = seed.progress.toMutableList()
    val favorites = seed.favorites.toMutableList()
    val lists = seed.lists.toMutableList()
    val votes = seed.votes.toMutableList()
    val wishes = seed.wishes.toMutableList()
    val suggestions = seed.suggestions.toMutableList()
    val suggestionAreas = seed.suggestionAreas
    val suggestionStatuses = seed.suggestionStatuses
    var mailLayout = seed.mailLayout
    val mailLayoutDefault = seed.mailLayoutDefault
    val mailTemplates = seed.mailTemplates.toMutableList()
    var settings = seed.settings
    val telegram = seed.telegram
    var wishLimits = seed.wishLimits
    val branding = seed.branding.toMutableList()
    val changelog = seed.changelog
    var update = seed.update

    var accessTokenSeconds = seed.accessTokenSeconds
    var refreshTokenSeconds = seed.refreshTokenSeconds

    val accessTokens = HashMap<String, TokenRec>()
    val refreshTokens = HashMap<String, TokenRec>()
    val changeTokens = HashMap<String, TokenRec>()
    val setupTokens = HashMap<String, SetupRec>()
    val emailCodes = HashMap<String, CodeRec>()
    val resetTokens = HashMap<String, TokenRec>()
    val uploads = HashMap<String, Upload>()
    val playbacks = LinkedHashMap<String, PlaybackSession>()
    val streams = LinkedHashMap<String, StreamSession>()
    /** Embedded subtitle tracks being extracted: key video/track → ready time. */
    val subtitleReady = HashMap<String, Long>()
    val lanes = listOf(Lane("scan", "Bibliotheks-Scan"), Lane("segments", "Intro- und Abspann-Erkennung"), Lane("metadata", "Metadaten"))

    val outbox = CopyOnWriteArrayList<OutMail>()
    /** Print outbox entries to stdout (the stand-alone start does). */
    var echoOutbox = false

    private var idCounter = 1000
    fun newId(prefix: String): String = "$prefix-${++idCounter}"

    init {
        users.forEach { if (!Passwords.isHash(it.password)) it.password = Passwords.hash(it.password) }
    }

    // ---- Outbox ----------------------------------------------------------------------------------

    fun send(channel: String, to: String, subject: String, text: String) {
        val m = OutMail(channel, to, subject, text, isoNow())
        outbox += m
        if (echoOutbox) println("[outbox] $m")
    }

    // ---- Users and tokens --------------------------------------------------------------------------

    fun userByEmail(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun userById(id: String) = users.firstOrNull { it.id == id }

    fun issueTokens(u: User): Pair<String, String> {
        val access = randomHex(24)
        val refresh = randomHex(32)
        accessTokens[access] = TokenRec(u.id, now() + accessTokenSeconds * 1000)
        refreshTokens[refresh] = TokenRec(u.id, now() + refreshTokenSeconds * 1000)
        return access to refresh
    }

    fun userForAccessToken(token: String): User? {
        val t = accessTokens[token] ?: return null
        if (t.revoked || t.expires < now()) return null
        return userById(t.userId)?.takeIf { it.isActive }
    }

    fun revokeAll(userId: String) {
        accessTokens.values.filter { it.userId == userId }.forEach { it.revoked = true }
        refreshTokens.values.filter { it.userId == userId }.forEach { it.revoked = true }
    }

    // ---- Catalogue ------------------------------------------------------------------------------------

    fun video(id: String) = videos.firstOrNull { it.id == id }
    fun seriesById(id: String) = series.firstOrNull { it.id == id }
    fun library(id: String) = libraries.firstOrNull { it.id == id }
    fun genre(id: String) = genres.firstOrNull { it.id == id }
    fun person(tmdbId: Int) = persons.firstOrNull { it.tmdbId == tmdbId }
    fun movies() = videos.filter { it.mediaType == "movie" }
    fun genreNames(ids: List<String>) = ids.mapNotNull { genre(it)?.name }

    fun seasonsOf(seriesId: String) = seasons.filter { it.seriesId == seriesId }.sortedBy { if (it.number == 0) 10_000 else it.number }
    fun season(seriesId: String, number: Int) = seasons.firstOrNull { it.seriesId == seriesId && it.number == number }

    /** All episodes in viewing order (specials last). */
    fun episodesOf(seriesId: String) = videos.filter { it.seriesId == seriesId }
        .sortedWith(compareBy({ if (it.seasonNumber == 0) 10_000 else it.seasonNumber ?: 9_999 }, { it.episodeNumber ?: 9_999 }))

    /** Episodes that count for progress and "next episode" (no specials). */
    fun regularEpisodes(seriesId: String) = episodesOf(seriesId).filter { (it.seasonNumber ?: 1) > 0 }

    /** The libraries an item (film id or series id) belongs to. */
    fun librariesOf(itemId: String): List<Library> {
        val v = video(itemId)?.takeIf { it.mediaType == "movie" }
        val s = if (v == null) seriesById(itemId) else null
        if (v == null && s == null) return emptyList()
        val own = v?.libraryId ?: s?.libraryId
        val type = if (v != null) "movie" else "series"
        val itemGenres = (v?.genres ?: s!!.genres).mapNotNull { genre(it) }
        return libraries.filter { lib ->
            if (itemId in lib.excludeIds) return@filter false
            lib.id == own || itemId in lib.includeIds ||
                (lib.mediaType == type && lib.genres.isNotEmpty() && itemGenres.any { g ->
                    lib.genres.any { it.equals(g.en ?: g.name, true) || it.equals(g.name, true) }
                })
        }
    }

    fun libraryItems(lib: Library): List<String> =
        (if (lib.mediaType == "series") series.map { it.id } else movies().map { it.id })
            .filter { id -> librariesOf(id).any { it.id == lib.id } }

    fun visibleLibraries(u: User): List<Library> =
        libraries.filter { u.libraryIds.isEmpty() || it.id in u.libraryIds }

    fun canSeeItem(u: User, itemId: String): Boolean {
        val ids = librariesOf(itemId).map { it.id }
        if (ids.isEmpty()) return u.isAdmin
        return u.libraryIds.isEmpty() || ids.any { it in u.libraryIds }
    }

    fun canSeeVideo(u: User, v: Video): Boolean =
        if (v.mediaType == "episode") v.seriesId?.let { canSeeItem(u, it) } ?: false else canSeeItem(u, v.id)

    fun visibleMovies(u: User) = movies().filter { it.status == "active" && canSeeItem(u, it.id) }
    fun visibleSeries(u: User) = series.filter { it.status == "active" && canSeeItem(u, it.id) }

    fun requireVideo(u: User, id: String): Video =
        video(id)?.takeIf { canSeeVideo(u, it) } ?: notFound("Video nicht gefunden.")

    fun requireSeries(u: User, id: String): Series =
        seriesById(id)?.takeIf { canSeeItem(u, it.id) } ?: notFound("Serie nicht gefunden.")

    // ---- User data ------------------------------------------------------------------------------------

    fun progressOf(u: User, videoId: String) = progress.firstOrNull { it.userId == u.id && it.videoId == videoId }

    fun progressFor(u: User, videoId: String): ProgressRec =
        progressOf(u, videoId) ?: ProgressRec(u.id, videoId, updatedAt = isoNow()).also { progress += it }

    fun watched(u: User, videoId: String) = progressOf(u, videoId)?.watched == true

    /** (watched, total) regular episodes. */
    fun seriesCounts(u: User, seriesId: String): Pair<Int, Int> {
        val eps = regularEpisodes(seriesId)
        return eps.count { watched(u, it.id) } to eps.size
    }

    fun favoriteOf(u: User, type: String, targetId: String) =
        favorites.firstOrNull { it.userId == u.id && it.targetType == type && it.targetId == targetId }

    fun isFavorite(u: User, type: String, targetId: String) = favoriteOf(u, type, targetId) != null

    /** The episode to watch next: the last one in progress, else the first unwatched one after the last watched. */
    fun nextEpisode(u: User, seriesId: String): Video? {
        val eps = regularEpisodes(seriesId)
        if (eps.isEmpty()) return null
        val started = eps.mapNotNull { e -> progressOf(u, e.id)?.takeIf { it.position > 0 && !it.watched }?.let { e to it } }
            .maxByOrNull { parseIso(it.second.updatedAt) ?: 0L }
        if (started != null) return started.first
        val lastWatched = eps.indexOfLast { watched(u, it.id) }
        return eps.drop(lastWatched + 1).firstOrNull { !watched(u, it.id) } ?: eps.firstOrNull { !watched(u, it.id) } ?: eps.first()
    }

    // ---- Requests -----------------------------------------------------------------------------------

    fun reqTitle(mediaType: String, tmdbId: Int) = reqTitles.firstOrNull { it.tmdbId == tmdbId && it.mediaType == mediaType }

    /** The library title that stands for a database title, if any. */
    fun libraryMatch(t: ReqTitle): String? =
        if (t.mediaType == "movie") movies().firstOrNull { it.tmdbId == t.tmdbId && it.status == "active" }?.id
        else series.firstOrNull { (it.tmdbId == t.tmdbId || (t.tvdbId != null && it.tvdbId == t.tvdbId)) && it.status == "active" }?.id

    // ---- Background jobs ------------------------------------------------------------------------------

    /** Each queued job takes [JOB_MILLIS] of server time; finished jobs apply their effect. */
    fun tickJobs() {
        val t = now()
        for (lane in lanes) {
            while (lane.queue.isNotEmpty() && t - lane.runningSince >= JOB_MILLIS) {
                val job = lane.queue.removeFirst()
                job.effect()
                lane.done++
                lane.runningSince += JOB_MILLIS
            }
            if (lane.queue.isEmpty()) lane.runningSince = t
        }
    }

    fun enqueue(laneKey: String, title: String, effect: () -> Unit) {
        tickJobs()
        val lane = lanes.first { it.key == laneKey }
        if (lane.queue.isEmpty()) lane.runningSince = now()
        lane.queue.addLast(JobItem(newId("job"), title, effect))
    }

    companion object {
        const val JOB_MILLIS = 1500L

        private val seedJson = Json {
            ignoreUnknownKeys = true
            namingStrategy = JsonNamingStrategy.SnakeCase
            coerceInputValues = true
        }

        fun load(file: File): Store {
            require(file.exists()) { "Seed-Datei fehlt: ${file.absolutePath}" }
            return Store(seedJson.decodeFromString(Seed.serializer(), file.readText()))
        }
    }
}

/** Lower case with umlauts and accents folded, for searching and sorting. */
fun fold(s: String): String {
    val lower = s.lowercase().replace("ä", "a").replace("ö", "o").replace("ü", "u").replace("ß", "ss")
    return java.text.Normalizer.normalize(lower, java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
}
