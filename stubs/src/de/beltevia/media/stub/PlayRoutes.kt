// Stand-in for the Beltevia media server: playback — /play (direct file or HLS "conversion"), the
// streams themselves, heartbeats with admin commands, ending sessions, subtitles, the bandwidth test
// and the live event stream.
package de.beltevia.media.stub

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

private val tsCache = ConcurrentHashMap<String, TsVideo>()

private fun Store.tsFor(v: Video): TsVideo {
    val rgb = colorOf(v.color ?: v.seriesId?.let { seriesById(it)?.color }, v.seriesId ?: v.id)
    return tsCache.getOrPut("${v.durationSeconds}/$rgb") { TsVideo(v.durationSeconds, rgb) }
}

private class QualityOpt(val id: String, val label: String, val bitrate: Long, val height: Int)

/** Client codec names (mime types or short names) in one spelling. */
private fun norm(s: String): String = when (val x = s.trim().lowercase().removePrefix("video/").removePrefix("audio/")) {
    "avc", "avc1", "h264", "h.264", "x264" -> "h264"
    "hevc", "hvc1", "hev1", "h265", "h.265" -> "hevc"
    "x-vnd.on2.vp9", "vp9" -> "vp9"
    "av01", "av1" -> "av1"
    "mp4a-latm", "mp4a", "aac" -> "aac"
    "ac3", "ac-3" -> "ac3"
    "eac3", "e-ac3", "ec-3" -> "eac3"
    "matroska", "mkv", "x-matroska", "webm" -> if (x == "webm") "webm" else "mkv"
    "mpegts", "ts", "mp2t" -> "ts"
    "mp4", "m4v", "mov" -> "mp4"
    else -> x
}

/** How far the (simulated) conversion of [s] has got: ten times real time. */
fun Store.transcodeState(s: StreamSession, position: Double?): JsonObject {
    val ready = (s.offset + (now() - s.started) / 1000.0 * 10 + 12).coerceAtMost(s.duration)
    val finished = ready >= s.duration
    return obj(
        "ready_until" to ready, "finished" to finished,
        "throttled" to (!finished && position != null && ready - position > 600),
    )
}

/** Sessions without heartbeat for a minute end; stale conversions are cleared after 10 minutes. */
fun Store.sweepPlayback() {
    val t = now()
    playbacks.values.filter { it.endedAt == null && t - it.lastSeen > 60_000 }.forEach {
        it.endedAt = it.lastSeen; it.endReason = "Verbindung verloren"
    }
    playbacks.values.removeAll { it.endedAt != null && t - it.endedAt!! > 24 * 3600_000L }
    streams.values.removeAll { it.expires < t || (it.mode == "hls" && t - it.lastAccess > 10 * 60_000) }
}

internal fun registerPlayRoutes(r: Routes) {
    r.get("/api/videos/{id}/play") { c ->
        val st = c.store
        val u = c.requireUser()
        val v = st.requireVideo(u, c.p("id"))
        val ladder = listOf(2160 to 16_000_000L, 1080 to 8_000_000L, 720 to 4_000_000L, 480 to 2_000_000L, 360 to 1_000_000L)
        val options = listOf(QualityOpt("max", "Original (${resolutionLabel(v.height)})", v.bitrate, v.height)) +
            ladder.filter { it.first < v.height }.map { (h, b) -> QualityOpt("${h}p", "${h}p", minOf(b, v.bitrate), h) }
        val wanted = c.q("quality") ?: "auto"
        val auto = wanted == "auto"
        val cap = c.qLong("max_bitrate")
        val chosen = if (auto) options.firstOrNull { cap == null || it.bitrate <= cap } ?: options.last()
            else options.firstOrNull { it.id == wanted } ?: options.first()

        val audioIndex = c.qInt("audio")?.takeIf { it in v.audio.indices } ?: 0
        val audioLang = v.audio.getOrNull(audioIndex)?.language
        val subParam = c.q("subtitle")
        val sub: Sub? = when {
            subParam == null || subParam == "off" -> null
            subParam == "auto" -> v.subtitles.firstOrNull { it.forced && it.language == audioLang }
            subParam.startsWith("lang:") -> subParam.removePrefix("lang:").let { lang ->
                v.subtitles.filter { it.language == lang }.sortedBy { it.forced }.firstOrNull()
            }
            else -> v.subtitles.firstOrNull { it.id == subParam }
        }
        val burned = sub?.kind == "image"

        val reasons = mutableListOf<String>()
        if (c.q("video_codecs") == null) {
            reasons += "Direkte Wiedergabe ist aus"
        } else {
            val vc = c.qAll("video_codecs").map { norm(it) }
            val ac = c.qAll("audio_codecs").map { norm(it) }
            val containers = c.qAll("containers").map { norm(it) }
            if (norm(v.videoCodec) !in vc) reasons += "Bildformat ${v.videoCodec.uppercase()} wird vom Gerät nicht unterstützt"
            if (v.tenBit && c.qBool("ten_bit") != true) reasons += "10-Bit-Bild wird vom Gerät nicht unterstützt"
            if (norm(v.container) !in containers) reasons += "Container ${v.container.uppercase()} wird vom Gerät nicht unterstützt"
            v.audio.getOrNull(audioIndex)?.let { a -> if (norm(a.codec) !in ac) reasons += "Tonformat ${a.codec.uppercase()} wird vom Gerät nicht unterstützt" }
            if (chosen.id != "max") reasons += if (auto) "Die Bandbreite reicht nicht für das Original" else "Qualität ${chosen.label} gewählt"
            if (burned) reasons += "Bild-Untertitel werden eingebrannt"
        }
        val direct = reasons.isEmpty()
        val ts = st.tsFor(v)
        val start = (c.q("start")?.toDoubleOrNull() ?: 0.0).coerceIn(0.0, maxOf(0.0, v.durationSeconds - 1))
        val offset = if (direct) 0.0 else (start / TsVideo.CHUNK_SECONDS).toInt().coerceAtMost(ts.chunkCount - 1) * TsVideo.CHUNK_SECONDS.toDouble()
        val s = StreamSession(
            id = randomHex(12), userId = u.id, videoId = v.id, mode = if (direct) "direct" else "hls",
            offset = offset, duration = v.durationSeconds, quality = chosen.id, qualityLabel = chosen.label,
            bitrate = chosen.bitrate, audioIndex = audioIndex, subtitle = sub?.id, burned = burned,
            started = st.now(), expires = st.now() + 12 * 3600_000L,
        )
        st.sweepPlayback()
        st.streams[s.id] = s
        obj(
            "mode" to s.mode,
            "stream_url" to "/api/stream/${s.id}/" + if (direct) "file.ts" else "index.m3u8",
            "offset" to offset, "duration" to v.durationSeconds,
            "session_id" to if (direct) null else s.id,
            "audio_index" to audioIndex,
            "audio_tracks" to v.audio.mapIndexed { i, a ->
                obj("index" to i, "language" to a.language, "title" to a.title, "codec" to a.codec, "channels" to a.channels)
            },
            "reason" to reasons.joinToString("; ").ifEmpty { null },
            "quality" to chosen.id, "quality_label" to chosen.label, "quality_auto" to auto,
            "qualities" to options.map { obj("id" to it.id, "label" to it.label) },
            "bitrate" to chosen.bitrate,
            "subtitle_tracks" to v.subtitles.map { subtitleJson(it, v.id) },
            "subtitle" to sub?.id, "subtitle_burned" to burned,
        )
    }

    r.delete("/api/videos/sessions/{sid}", quiet = true) { c ->
        val u = c.requireUser()
        val s = c.store.streams[c.p("sid")]?.takeIf { it.userId == u.id || u.isAdmin } ?: notFound("Sitzung nicht gefunden.")
        c.store.streams.remove(s.id)
        null
    }

    r.get("/api/stream/{sid}/{file}", locked = false) { c ->
        val st = c.store
        val (s, ts, broken) = synchronized(st) {
            val s = st.streams[c.p("sid")]?.takeIf { it.expires > st.now() } ?: notFound("Stream abgelaufen.")
            s.lastAccess = st.now()
            val v = st.video(s.videoId) ?: notFound("Video nicht gefunden.")
            Triple(s, st.tsFor(v), v.brokenDirect)
        }
        val file = c.p("file")
        when {
            file == "index.m3u8" && s.mode == "hls" ->
                c.text(ts.playlist(s.offset), "application/vnd.apple.mpegurl")
            file.startsWith("seg") && file.endsWith(".ts") && s.mode == "hls" -> {
                val n = file.removePrefix("seg").removeSuffix(".ts").toIntOrNull() ?: notFound()
                c.send(200, ts.segment(s.offset, n) ?: notFound("Kein solches Segment."), "video/mp2t")
            }
            file == "file.ts" && s.mode == "direct" -> serveFile(c, ts, broken)
            else -> notFound()
        }
        null
    }

    r.post("/api/playback/heartbeat", quiet = true) { c ->
        val st = c.store
        val u = c.requireUser()
        val b = c.body
        val playId = b.str("play_id")
        val v = st.requireVideo(u, b.str("video_id"))
        st.sweepPlayback()
        var p = st.playbacks[playId]
        if (p != null && p.userId != u.id) throw ApiError(403, "Fremde Wiedergabe.")
        if (p == null || (p.endedAt != null && p.endReason == "Verbindung verloren")) {
            p = p ?: PlaybackSession(playId, u.id, v.id, st.now())
            p.endedAt = null; p.endReason = null
            st.playbacks[playId] = p
            c.server.events.changed()
        }
        p.videoId = v.id
        p.lastSeen = st.now()
        p.position = b.double("position")
        p.duration = b.doubleOrNull("duration")
        p.state = b.str("state")
        p.mode = b.strOrNull("mode"); p.sessionId = b.strOrNull("session_id")
        p.quality = b.strOrNull("quality"); p.qualityLabel = b.strOrNull("quality_label")
        p.qualityAuto = b.boolOrNull("quality_auto") ?: false
        p.bitrate = b.longOrNull("bitrate"); p.audioIndex = b.intOrNull("audio_index")
        p.buffered = b.doubleOrNull("buffered"); p.width = b.intOrNull("width"); p.height = b.intOrNull("height")
        p.fullscreen = b.boolOrNull("fullscreen") ?: true
        p.reason = b.strOrNull("reason"); p.subtitle = b.strOrNull("subtitle")
        b.strOrNull("ack")?.let { ack ->
            p.lastAck = ack
            val cmd = p.command
            if (cmd != null && (cmd["id"] as? kotlinx.serialization.json.JsonPrimitive)?.content == ack) {
                if ((cmd["action"] as? kotlinx.serialization.json.JsonPrimitive)?.content == "stop") p.stopAcked = true
                p.command = null
            }
        }
        val stream = p.sessionId?.let { st.streams[it] }?.takeIf { it.mode == "hls" }
        stream?.lastAccess = st.now()
        obj("command" to p.command, "transcode" to stream?.let { st.transcodeState(it, p.position) })
    }

    r.post("/api/playback/end") { c ->
        val st = c.store
        val u = c.requireUser()
        val p = st.playbacks[c.body.str("play_id")]?.takeIf { it.userId == u.id } ?: notFound("Wiedergabe nicht gefunden.")
        if (p.endedAt == null) {
            p.endedAt = st.now()
            p.endReason = when {
                p.stopAcked -> "vom Admin beendet"
                p.state == "ended" -> "zu Ende geschaut"
                else -> "vom Zuschauer beendet"
            }
        }
        null
    }

    r.get("/api/videos/{videoId}/subtitles/{trackId}") { c ->
        val st = c.store
        val u = c.requireUser()
        val v = st.requireVideo(u, c.p("videoId"))
        val track = v.subtitles.firstOrNull { it.id == c.p("trackId") } ?: notFound("Untertitel nicht gefunden.")
        if (track.kind == "image") throw ApiError(415, "Bild-Untertitel gibt es nur eingebrannt.")
        if (!track.external) {
            val key = "${v.id}/${track.id}"
            val ready = st.subtitleReady.getOrPut(key) { st.now() + 3000 }
            if (ready > st.now()) {
                c.json(obj("detail" to "Untertitel werden vorbereitet …"), 202)
                return@get null
            }
        }
        c.text(webVtt(track.language, track.title, v.durationSeconds), "text/vtt; charset=utf-8")
        null
    }

    r.get("/api/bandwidth-test", locked = false) { c ->
        synchronized(c.store) { c.requireUser() }
        val size = (c.qLong("size") ?: 2_000_000L).coerceIn(1, 20_000_000)
        val block = ByteArray(65536).also { random.nextBytes(it) }
        c.open(200, "application/octet-stream", size, mapOf("Cache-Control" to "no-store")).use { out ->
            var left = size
            while (left > 0) { val n = minOf(left, block.size.toLong()).toInt(); out.write(block, 0, n); left -= n }
        }
        null
    }

    r.get("/api/events", locked = false) { c ->
        synchronized(c.store) { c.requireUser() }
        val out = c.open(200, "text/event-stream; charset=utf-8", -1, mapOf("Cache-Control" to "no-cache"))
        try { c.server.events.stream(out) } catch (_: java.io.IOException) {}
        null
    }
}

/** The progressive file, with byte ranges (ExoPlayer seeks in it and reads its end for the length). */
private fun serveFile(c: Call, ts: TsVideo, broken: Boolean) {
    val total = ts.totalSize
    val range = c.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
    var from = 0L
    var to = total - 1
    if (range != null) {
        val (a, b) = range.destructured
        if (a.isEmpty()) { from = maxOf(0, total - (b.toLongOrNull() ?: 0)) } else {
            from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), total - 1)
        }
        if (from >= total || from > to) {
            c.send(416, ByteArray(0), "video/mp2t", mapOf("Content-Range" to "bytes */$total"))
            return
        }
    }
    val headers = mutableMapOf("Accept-Ranges" to "bytes")
    if (range != null) headers["Content-Range"] = "bytes $from-$to/$total"
    c.open(if (range != null) 206 else 200, "video/mp2t", to - from + 1, headers).use { out ->
        if (broken) {
            // A damaged file: the right length, but no video in it.
            val zeros = ByteArray(65536)
            var left = to - from + 1
            while (left > 0) { val n = minOf(left, zeros.size.toLong()).toInt(); out.write(zeros, 0, n); left -= n }
            return
        }
        var chunk = (from / ts.fullChunkSize).toInt()
        var pos = from
        while (pos <= to && chunk < ts.chunkCount) {
            val bytes = ts.chunk(chunk)
            val start = ts.chunkOffset(chunk)
            val a = (pos - start).toInt()
            val b = minOf(bytes.size.toLong(), to - start + 1).toInt()
            if (b > a) out.write(bytes, a, b - a)
            pos = start + b
            chunk++
        }
    }
}
