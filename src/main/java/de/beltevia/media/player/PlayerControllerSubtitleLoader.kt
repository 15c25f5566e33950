/*
 * Polls the subtitle endpoint for one track until the server stops answering 202 or ten minutes
 * have passed, then parses the WebVTT body into cues on the controller. The caller's token is
 * compared with cueToken after each network call, so once a newer load has changed cueToken this
 * one stops without touching cues or subtitleNotice.
 */
package de.beltevia.media.player

import de.beltevia.media.api.ApiException
import de.beltevia.media.api.SubtitleTrack
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.TimeSource

/**
 * Lade die Untertitel-Spur im Hintergrund: der Server antwortet mit 202,
 * solange er die Spur erst noch erzeugt — wir fragen alle zwei Sekunden
 * erneut an, höchstens zehn Minuten lang.
 */
internal suspend fun PlayerController.loadSubtitle(token: Int, track: SubtitleTrack, scope: CoroutineScope) {
    // A monotonic mark keeps the ten-minute limit independent of wall-clock changes.
    val deadline = TimeSource.Monotonic.markNow()
    while (scope.isActive && token == cueToken) {
        val response = try {
            api.send(
                HttpMethod.Get,
                "/api/videos/$videoId/subtitles/${track.id}"
            )
        } catch (e: Exception) {
            if (token == cueToken) subtitleNotice = "Untertitel konnten nicht geladen werden."
            return
        }
        if (token != cueToken) return
        // Whole minutes are compared, so polling goes on until ten full minutes have elapsed. A
        // 202 after that falls through to the branch below, where isSuccess also accepts it.
        if (response.status.value == 202 && deadline.elapsedNow().inWholeMinutes < 10) {
            // Noch in Arbeit: Hinweis zeigen, kurz warten, erneut versuchen.
            try {
                subtitleNotice = "Untertitel werden vorbereitet …"
                // Cancellation while waiting arrives here as an exception and ends the load,
                // showing the error notice only if the token is still current.
                delay(2_000)
            } catch (e: Exception) {
                if (token == cueToken) subtitleNotice = "Untertitel konnten nicht geladen werden."
                return
            }
            continue
        }
        try {
            // Non-2xx statuses are turned into an exception so they reach the same error notice as
            // read or parse failures.
            if (!response.status.isSuccess()) throw ApiException(response.status.value, "")
            val vtt = response.bodyAsText()
            if (token != cueToken) return
            cues = parseVtt(vtt)
            // Incremented together with cues so that each successful load produces a new version
            // value.
            cuesVersion++
            subtitleNotice = null
        } catch (e: Exception) {
            if (token == cueToken) subtitleNotice = "Untertitel konnten nicht geladen werden."
        }
        return
    }
}
