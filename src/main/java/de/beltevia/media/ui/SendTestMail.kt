/*
 * Posts the preview template, combined with the catalog's layout, as JSON to the admin test-mail
 * endpoint and reports the outcome through the shared message state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonElement

/** Test-Mail: die Vorschau-Vorlage mit dem Layout des Katalogs an die eigene
 *  Adresse senden. */
private suspend fun sendTestMail(app: AppState, previewTpl: MailTpl,
                                 catalog: MailCatalog, message: MutableState<String?>) {
    // Only ApiException is caught and shown; any other exception reaches the caller.
    try {
        val api = app.api
        // The body carries the template's key, subject, text and button, plus the catalog's
        // layout.
        val body = MailPreviewIn(previewTpl.key,
            MailTplText(previewTpl.subject, previewTpl.text, previewTpl.button),
            catalog.layout)
        val response = api.send(HttpMethod.Post, "/api/admin/mail/templates/test") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Any non-2xx status becomes an ApiException with the status code and the server's error
        // text.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // Antwort muss ein (nicht-null) JSON-Element sein, wird sonst nicht weiter benutzt
        response.call.bodyNullable(typeInfo<JsonElement>()) as JsonElement
        // Reached only after a success status and a body that casts to JsonElement.
        message.value = "Testmail „${previewTpl.name}“ an deine Adresse geschickt (mit Beispielwerten)."
    } catch (e: ApiException) { message.value = e.message }
}
