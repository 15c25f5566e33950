package de.beltevia.media.player

const val NEXT_COUNTDOWN_SECONDS = 10.0
const val STILL_WATCHING_AFTER_SECONDS = 7200.0
const val STILL_WATCHING_TIMEOUT_SECONDS = 60

// Parses "hh:mm:ss.fff" style timestamps (comma or dot as decimal separator) into seconds.
private fun parseTime(t: String): Double {
    var value = 0.0
    // Each field multiplies the running total by 60 before adding, so "01:02:03.5" gives 3723.5
    // and "02:03.5" gives 123.5. Unreadable fields count as zero.
    t.trim().replace(',', '.').split(':').forEach { value = value * 60 + (it.toDoubleOrNull() ?: 0.0) }
    return value
}

fun parseVtt(text: String): List<Cue> {
    return text.replace("\r", "")
        .split(Regex("\n{2,}"))
        .mapNotNull { block ->
            val lines = block.split("\n")
            // Blocks without a timing line, such as the header or notes, are dropped.
            val arrow = lines.indexOfFirst { it.contains("-->") }
            if (arrow < 0) return@mapNotNull null
            val (start, end) = lines[arrow].split("-->")
            // Strip markup tags and "{\...}" style override blocks, then decode common entities.
            val body = lines.drop(arrow + 1).joinToString("\n")
                .replace(Regex("<[^>]*>"), "")
                .replace(Regex("\\{\\\\[^}]*\\}"), "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")
                .trim()
            // The end timestamp may be followed by cue settings, so only its first token is used.
            if (body.isEmpty()) null else Cue(parseTime(start), parseTime(end.trim().split(Regex("\\s+"))[0]), body)
        }
        .sortedBy { it.start }
}
