/*
 * Posts an empty JSON object to the wishes-check endpoint and shows a progress text meanwhile. It
 * then shows either the fulfilled and new-season counts, using "0" for missing keys, or the API
 * error message, and finally bumps tick.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** Stößt die Prüfung der Wünsche auf dem Server an und zeigt das Ergebnis an. */
internal suspend fun checkWishes(
    app: AppState, info: MutableState<String?>, tick: MutableState<Int>,
) {
    info.value = "Prüfe …"
    val msg = try {
        val api = app.api
        val r = api.send(HttpMethod.Post, "/api/admin/wishes/check") {
            contentType(ContentType.Application.Json)
            setBody(emptyMap<String, Any>())
        }
        // A failed status becomes an ApiException, so the catch below shows the server's error
        // text instead of the summary.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
        val c = r.body<Map<String, JsonElement>>()
        "Erledigt: ${c["fulfilled"] ?: "0"} erfüllt, ${c["new_seasons"] ?: "0"} neue Staffeln."
    } catch (e: ApiException) { e.message }
    info.value = msg
    tick.value++
}
