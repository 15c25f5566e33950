/*
 * Posts the chosen candidate's URL together with the current image type to selectPath, then
 * reports a German status text through onDone. A non-success status is turned into an ApiException
 * and caught, so that failure also ends in one onDone call. Only ApiException is caught; any other
 * exception reaches the caller.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ImageCandidate
import de.beltevia.media.api.ImageSelect
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** Gewählten Kandidaten an den Serverendpunkt übernehmen. */
internal suspend fun selectImage(
    app: AppState,
    selectPath: String,
    c: ImageCandidate,
    onDone: (String) -> Unit,
    typeState: MutableState<String>,
) {
    try {
        // The type is read from typeState once, at the moment of the call.
        val select = ImageSelect(typeState.value, c.url)
        val response = app.api.send(HttpMethod.Post, selectPath) {
            contentType(ContentType.Application.Json)
            setBody(select)
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
        response.body<JsonElement>()
        // If IMAGE_LABEL has no entry for the type, the raw key is used, so key X gives "X
        // übernommen.".
        onDone("${IMAGE_LABEL[typeState.value] ?: typeState.value} übernommen.")
    } catch (e: ApiException) {
        // If the exception has no message, the text "Fehler" is used.
        onDone(e.message ?: "Fehler")
    }
}
