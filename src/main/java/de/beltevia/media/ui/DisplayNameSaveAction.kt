/*
 * Sends the text in valueState to the server as the display name and reports the outcome through
 * msgState. invoke reads the input, sends a PUT through app.api, and on a 2xx status decodes
 * DisplayNameOut. It then writes the returned name into app.me, valueState and onSaved, and shows
 * a success text. A failing status becomes an ApiException, whose message is shown instead.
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
import kotlinx.coroutines.CoroutineScope

/**
 * Speichert den Anzeigenamen via PUT /api/suggestions/display-name.
 * Aktualisiert bei Erfolg `AppState.me.displayName` und den Eingabewert.
 */
internal class DisplayNameSaveAction(
    private val app: AppState,
    private val onSaved: (String?) -> Unit,
    private val valueState: MutableState<String>,
    private val msgState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val displayName = valueState.value
        // Only ApiException is caught; any other exception propagates and leaves msgState
        // unchanged.
        val text = try {
            val api = app.api
            val response = api.send(HttpMethod.Put, "/api/suggestions/display-name") {
                contentType(ContentType.Application.Json)
                setBody(DisplayNameBody(displayName))
            }
            // Fehlerstatus wird mit dem Fehlertext des Servers gemeldet
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            val out: DisplayNameOut = response.body()
            // If app.me is null it stays null; otherwise copy replaces only displayName.
            app.me = app.me?.copy(displayName = out.displayName)
            // The field shows the server's value, which may differ from the input; a null name
            // clears it to an empty string.
            valueState.value = out.displayName ?: ""
            onSaved(out.displayName)
            "Gespeichert."
        } catch (e: ApiException) {
            e.message
        }
        msgState.value = text
    }
}
