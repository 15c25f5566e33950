// Stand-in for the Beltevia media server: the media it serves, made in code — solid-colour PNG
// placeholders, a solid-colour H.264 video in MPEG-TS (HLS segments or one progressive file) and
// WebVTT subtitles.
package de.beltevia.media.stub

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

// ---- Colours ------------------------------------------------------------------------------------------

/** "#rrggbb" or, without one, a calm colour derived from [key]. */
fun colorOf(hex: String?, key: String): Int {
    hex?.removePrefix("#")?.takeIf { it.length == 6 }?.toIntOrNull(16)?.let { return it }
    val h = (key.hashCode().toLong() and 0xffffffffL) % 360
    return hsv(h.toDouble(), 0.45, 0.55)
}

fun hsv(h: Double, s: Double, v: Double): Int {
    val c = v * s
    val x = c * (1 - Math.abs((h / 60) % 2 - 1))
    val m = v - c
    val (r, g, b) = when ((h / 60).toInt()) {
        0 -> Triple(c, x, 0.0); 1 -> Triple(x, c, 0.0); 2 -> Triple(0.0, c, x)
        3 -> Triple(0.0, x, c); 4 -> Triple(x, 0.0, c); else -> Triple(c, 0.0, x)
    }
    fun ch(d: Double) = ((d + m) * 255).toInt().coerceIn(0, 255)
    return (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
}

// ---- PNG ------------------------------------------------------------------------------------------------

/** A tiny PNG encoder for one-colour images. */
object Png {
    fun solid(width: Int, height: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + width * 3)
        for (x in 0 until width) {
            row[1 + x * 3] = (rgb shr 16).toByte(); row[2 + x * 3] = (rgb shr 8).toByte(); row[3 + x * 3] = rgb.toByte()
        }
        val raw = ByteArrayOutputStream()
        repeat(height) { raw.write(row) }
        val deflater = Deflater(9)
        deflater.setInput(raw.toByteArray()); deflater.finish()
        val z = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
        deflater.end()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArrayOutputStream().apply {
            writeInt(width); writeInt(height); write(8); write(2); write(0); write(0); write(0)
        }.toByteArray()
        chunk(out, "IHDR", ihdr)
        chunk(out, "IDAT", z.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** Stands in for the QR code of the TOTP setup (a plain light square; the secret and link are given as text). */
    fun qrPlaceholder(@Suppress("UNUSED_PARAMETER") text: String): ByteArray = solid(180, 180, 0xEEEEEE)

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        out.writeInt(data.size)
        val t = type.toByteArray()
        out.write(t); out.write(data)
        val crc = CRC32(); crc.update(t); crc.update(data)
        out.writeInt(crc.value.toInt())
    }

    private fun ByteArrayOutputStream.writeInt(v: Int) {
        write(v ushr 24); write(v ushr 16); write(v ushr 8); write(v)
    }
}

/** Image sizes per kind of picture. */
fun imageSize(type: String): Pair<Int, Int> = when (type) {
    "poster", "photo" -> 200 to 300
    "backdrop", "still" -> 320 to 180
    "logo" -> 300 to 100
    else -> 160 to 160
}

// ---- H.264 ----------------------------------------------------------------------------------------------

private class BitWriter {
    private val out = ByteArrayOutputStream()
    private var cur = 0
    private var n = 0
    fun u(bits: Int, value: Long) { for (i in bits - 1 downTo 0) bit(((value shr i) and 1L).toInt()) }
    fun u(bits: Int, value: Int) = u(bits, value.toLong())
    fun bit(b: Int) {
        cur = (cur shl 1) or b; n++
        if (n == 8) { out.write(cur); cur = 0; n = 0 }
    }
    fun ue(v: Int) {
        val x = v + 1
        val len = 32 - Integer.numberOfLeadingZeros(x)
        repeat(len - 1) { bit(0) }
        u(len, x)
    }
    fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
    val aligned get() = n == 0
    fun alignZero() { while (n != 0) bit(0) }
    fun trailing() { bit(1); alignZero() }
    fun bytes(): ByteArray { check(n == 0); return out.toByteArray() }
}

/**
 * A solid-colour H.264 stream: Constrained Baseline, level 3.0, 64×48 coded (cropped to 64×36),
 * I_PCM macroblocks in the IDR pictures and fully skipped P pictures in between.
 */
object H264 {
    const val WIDTH_MBS = 4
    const val HEIGHT_MBS = 3
    const val WIDTH = 64
    const val HEIGHT = 36
    private const val MBS = WIDTH_MBS * HEIGHT_MBS

    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0, 0, 0, 1)); out.write(header)
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xff
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    fun aud(idr: Boolean) = byteArrayOf(0, 0, 0, 1, 0x09, if (idr) 0x10 else 0x30)

    fun sps(): ByteArray {
        val w = BitWriter()
        w.u(8, 66); w.u(8, 0xC0); w.u(8, 30)
        w.ue(0)             // seq_parameter_set_id
        w.ue(0)             // log2_max_frame_num_minus4 → 4 bits
        w.ue(2)             // pic_order_cnt_type
        w.ue(1)             // max_num_ref_frames
        w.u(1, 0)           // gaps_in_frame_num_value_allowed_flag
        w.ue(WIDTH_MBS - 1)
        w.ue(HEIGHT_MBS - 1)
        w.u(1, 1)           // frame_mbs_only_flag
        w.u(1, 1)           // direct_8x8_inference_flag
        w.u(1, 1)           // frame_cropping_flag
        w.ue(0); w.ue(0); w.ue(0); w.ue((HEIGHT_MBS * 16 - HEIGHT) / 2)
        w.u(1, 0)           // vui_parameters_present_flag
        w.trailing()
        return nal(0x67, w.bytes())
    }

    fun pps(): ByteArray {
        val w = BitWriter()
        w.ue(0); w.ue(0)
        w.u(1, 0)           // entropy_coding_mode_flag (CAVLC)
        w.u(1, 0)           // bottom_field_pic_order_in_frame_present_flag
        w.ue(0)             // num_slice_groups_minus1
        w.ue(0); w.ue(0)    // num_ref_idx_l0/l1_default_active_minus1
        w.u(1, 0); w.u(2, 0) // weighted_pred_flag, weighted_bipred_idc
        w.se(0); w.se(0); w.se(0)
        w.u(1, 1)           // deblocking_filter_control_present_flag
        w.u(1, 0); w.u(1, 0)
        w.trailing()
        return nal(0x68, w.bytes())
    }

    fun idr(rgb: Int): ByteArray {
        val r = (rgb shr 16) and 0xff; val g = (rgb shr 8) and 0xff; val b = rgb and 0xff
        val y = (16 + (65.481 * r + 128.553 * g + 24.966 * b) / 255).toInt().coerceIn(16, 235)
        val cb = (128 + (-37.797 * r - 74.203 * g + 112.0 * b) / 255).toInt().coerceIn(16, 240)
        val cr = (128 + (112.0 * r - 93.786 * g - 18.214 * b) / 255).toInt().coerceIn(16, 240)
        val w = BitWriter()
        w.ue(0)             // first_mb_in_slice
        w.ue(7)             // slice_type I (all)
        w.ue(0)             // pic_parameter_set_id
        w.u(4, 0)           // frame_num
        w.ue(0)             // idr_pic_id
        w.u(1, 0); w.u(1, 0) // no_output_of_prior_pics_flag, long_term_reference_flag
        w.se(0)             // slice_qp_delta
        w.ue(1)             // disable_deblocking_filter_idc
        repeat(MBS) {
            w.ue(25)        // mb_type I_PCM
            w.alignZero()
            repeat(256) { w.u(8, y) }
            repeat(64) { w.u(8, cb) }
            repeat(64) { w.u(8, cr) }
        }
        w.trailing()
        return nal(0x65, w.bytes())
    }

    fun pSkip(frameNum: Int): ByteArray {
        val w = BitWriter()
        w.ue(0)             // first_mb_in_slice
        w.ue(5)             // slice_type P (all)
        w.ue(0)
        w.u(4, frameNum and 15)
        w.u(1, 0)           // num_ref_idx_active_override_flag
        w.u(1, 0)           // ref_pic_list_modification_flag_l0
        w.u(1, 0)           // adaptive_ref_pic_marking_mode_flag
        w.se(0)             // slice_qp_delta
        w.ue(1)             // disable_deblocking_filter_idc
        w.ue(MBS)           // mb_skip_run: every macroblock
        w.trailing()
        return nal(0x41, w.bytes())
    }
}

// ---- MPEG-TS --------------------------------------------------------------------------------------------

/**
 * The video as MPEG-TS, cut into chunks of [CHUNK_SECONDS] (one GOP each, starting with PAT, PMT and
 * an IDR picture). Every full chunk has the same byte size, so ranges of the progressive file can be
 * made without making the whole file.
 */
class TsVideo(val durationSeconds: Double, val rgb: Int) {
    companion object {
        const val FPS = 5
        const val CHUNK_SECONDS = 2
        const val FRAMES_PER_CHUNK = FPS * CHUNK_SECONDS
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x100
        private const val CLOCK = 90_000L
        private const val BASE_PTS = CLOCK

        private val crcTable = IntArray(256) { i ->
            var c = i shl 24
            repeat(8) { c = if (c and 0x80000000.toInt() != 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
            c
        }

        fun crc32(data: ByteArray, from: Int, to: Int): Int {
            var crc = -1
            for (i in from until to) crc = (crc shl 8) xor crcTable[((crc ushr 24) xor (data[i].toInt() and 0xff)) and 0xff]
            return crc
        }
    }

    private val idrAu: ByteArray = H264.aud(true) + H264.sps() + H264.pps() + H264.idr(rgb)

    val totalFrames: Int = Math.ceil(durationSeconds * FPS).toInt().coerceAtLeast(1)
    val chunkCount: Int = (totalFrames + FRAMES_PER_CHUNK - 1) / FRAMES_PER_CHUNK
    private fun framesIn(chunk: Int) = minOf(FRAMES_PER_CHUNK, totalFrames - chunk * FRAMES_PER_CHUNK)

    /** Video packets of one frame (same for every IDR, same for every P picture). */
    private fun packetsFor(payload: Int): Int {
        val pes = 14 + payload
        val first = 184 - 8
        return if (pes <= first) 1 else 1 + (pes - first + 183) / 184
    }
    private val idrPackets = packetsFor(idrAu.size)
    private val pPackets = packetsFor((H264.aud(false) + H264.pSkip(1)).size)
    private val videoPacketsPerChunk = idrPackets + (FRAMES_PER_CHUNK - 1) * pPackets

    val fullChunkSize: Int = (2 + videoPacketsPerChunk) * 188
    fun chunkSize(chunk: Int): Int = (2 + idrPackets + (framesIn(chunk) - 1) * pPackets) * 188
    val totalSize: Long = (chunkCount - 1).toLong() * fullChunkSize + chunkSize(chunkCount - 1)
    fun chunkOffset(chunk: Int): Long = chunk.toLong() * fullChunkSize

    fun chunk(k: Int): ByteArray {
        val out = ByteArrayOutputStream(fullChunkSize)
        out.write(psi(0, k and 15, pat()))
        out.write(psi(PMT_PID, k and 15, pmt()))
        var cc = (k.toLong() * videoPacketsPerChunk % 16).toInt()
        for (f in 0 until framesIn(k)) {
            val i = k * FRAMES_PER_CHUNK + f
            val pts = BASE_PTS + i * CLOCK / FPS
            val au = if (f == 0) idrAu else H264.aud(false) + H264.pSkip(f)
            cc = pes(out, au, pts, cc, f == 0)
        }
        return out.toByteArray()
    }

    private fun pat(): ByteArray = section(0x00, 1, byteArrayOf(0, 1, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte()))

    private fun pmt(): ByteArray = section(
        0x02, 1,
        byteArrayOf(
            (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0,   // PCR PID, program_info_length
            0x1B, (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0, // H.264 stream
        ),
    )

    private fun section(tableId: Int, idField: Int, body: ByteArray): ByteArray {
        val len = 5 + body.size + 4
        val s = ByteArrayOutputStream()
        s.write(tableId); s.write(0xB0 or (len shr 8)); s.write(len and 0xff)
        s.write(idField shr 8); s.write(idField and 0xff); s.write(0xC1); s.write(0); s.write(0)
        s.write(body)
        val bytes = s.toByteArray()
        val crc = crc32(bytes, 0, bytes.size)
        return bytes + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    private fun psi(pid: Int, cc: Int, section: ByteArray): ByteArray {
        val p = ByteArray(188) { 0xff.toByte() }
        p[0] = 0x47; p[1] = (0x40 or (pid shr 8)).toByte(); p[2] = pid.toByte(); p[3] = (0x10 or cc).toByte()
        p[4] = 0 // pointer_field
        section.copyInto(p, 5)
        return p
    }

    /** Writes one PES packet as TS packets; returns the next continuity counter. */
    private fun pes(out: ByteArrayOutputStream, au: ByteArray, pts: Long, ccStart: Int, key: Boolean): Int {
        val hdr = ByteArrayOutputStream()
        val pesLen = 3 + 5 + au.size
        hdr.write(byteArrayOf(0, 0, 1, 0xE0.toByte(), (pesLen shr 8).toByte(), pesLen.toByte(), 0x84.toByte(), 0x80.toByte(), 5))
        hdr.write(((0x2 shl 4) or (((pts shr 30) and 7).toInt() shl 1) or 1))
        hdr.write(((pts shr 22) and 0xff).toInt())
        hdr.write(((((pts shr 15) and 0x7f).toInt()) shl 1) or 1)
        hdr.write(((pts shr 7) and 0xff).toInt())
        hdr.write((((pts and 0x7f).toInt()) shl 1) or 1)
        hdr.write(au)
        val data = hdr.toByteArray()
        var pos = 0
        var cc = ccStart
        var first = true
        while (pos < data.size) {
            val p = ByteArray(188)
            p[0] = 0x47
            p[1] = ((if (first) 0x40 else 0) or (VIDEO_PID shr 8)).toByte()
            p[2] = VIDEO_PID.toByte()
            val afFixed = if (first) 8 else 0 // length byte + flags + PCR
            val room = 184 - afFixed
            val left = data.size - pos
            val payload = minOf(room, left)
            val stuffing = room - payload
            var i = 4
            val afLen = afFixed + stuffing
            if (afLen > 0) {
                p[3] = (0x30 or cc).toByte()
                p[i++] = (afLen - 1).toByte()
                if (afLen > 1) {
                    p[i++] = if (first) (if (key) 0x50 else 0x10).toByte() else 0
                    if (first) {
                        val pcr = pts - 9000
                        p[i++] = (pcr shr 25).toByte(); p[i++] = (pcr shr 17).toByte()
                        p[i++] = (pcr shr 9).toByte(); p[i++] = (pcr shr 1).toByte()
                        p[i++] = (((pcr and 1).toInt() shl 7) or 0x7E).toByte(); p[i++] = 0
                    }
                    while (i < 4 + afLen) p[i++] = 0xff.toByte()
                }
            } else {
                p[3] = (0x10 or cc).toByte()
            }
            data.copyInto(p, i, pos, pos + payload)
            pos += payload
            out.write(p)
            cc = (cc + 1) and 15
            first = false
        }
        return cc
    }

    /** An HLS media playlist from [offsetSeconds] on, segments of [chunksPerSegment] chunks. */
    fun playlist(offsetSeconds: Double, chunksPerSegment: Int = 3): String {
        val firstChunk = (offsetSeconds / CHUNK_SECONDS).toInt().coerceIn(0, chunkCount - 1)
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${CHUNK_SECONDS * chunksPerSegment}\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        var c = firstChunk
        var n = 0
        while (c < chunkCount) {
            val last = minOf(chunkCount, c + chunksPerSegment)
            val frames = (c until last).sumOf { framesIn(it) }
            sb.append("#EXTINF:%.3f,\nseg%d.ts\n".format(java.util.Locale.ROOT, frames.toDouble() / FPS, n))
            c = last; n++
        }
        sb.append("#EXT-X-ENDLIST\n")
        return sb.toString()
    }

    fun segment(offsetSeconds: Double, n: Int, chunksPerSegment: Int = 3): ByteArray? {
        val firstChunk = (offsetSeconds / CHUNK_SECONDS).toInt().coerceIn(0, chunkCount - 1) + n * chunksPerSegment
        if (n < 0 || firstChunk >= chunkCount) return null
        val out = ByteArrayOutputStream()
        for (c in firstChunk until minOf(chunkCount, firstChunk + chunksPerSegment)) out.write(chunk(c))
        return out.toByteArray()
    }
}

// ---- WebVTT -----------------------------------------------------------------------------------------------

/** Small subtitles over the whole length: one cue every 20 s. */
fun webVtt(language: String?, title: String?, durationSeconds: Double): String {
    fun ts(s: Int) = "%02d:%02d:%02d.000".format(s / 3600, s / 60 % 60, s % 60)
    val name = LANGUAGE_NAMES[language] ?: language ?: "Untertitel"
    val sb = StringBuilder("WEBVTT\n\n")
    var t = 5
    var n = 1
    while (t + 4 <= durationSeconds) {
        sb.append("$n\n${ts(t)} --> ${ts(t + 4)}\n")
        sb.append(if (n % 3 == 0) "<i>$name${title?.let { " ($it)" } ?: ""}</i>\n" else "$name – Zeile $n\n")
        sb.append("bei ${t / 60}:%02d\n\n".format(t % 60))
        t += 20; n++
    }
    return sb.toString()
}

/** A small zip standing in for the APK of an update. */
fun fakeApk(versionName: String): ByteArray {
    val bos = ByteArrayOutputStream()
    java.util.zip.ZipOutputStream(bos).use { z ->
        val e = java.util.zip.ZipEntry("README.txt")
        e.time = 0
        z.putNextEntry(e)
        z.write("Beltevia Media $versionName – Platzhalter des Stand-in-Servers.\n".toByteArray())
        z.closeEntry()
    }
    return bos.toByteArray()
}
