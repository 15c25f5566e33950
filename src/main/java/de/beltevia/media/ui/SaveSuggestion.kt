/*
 * Saves a suggestion from form state, creating it with a POST or updating an existing one with a
 * PATCH. It then uploads a picked image as multipart data or deletes the current image. The busy
 * flag stays set for the whole sequence. onSaved runs only if no ApiException is thrown.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

internal suspend fun saveSuggestion(
    initial: Suggestion?,
    app: AppState,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    area: MutableState<String>,
    title: MutableState<String>,
    text: MutableState<String>,
    image: MutableState<Triple<ByteArray, String, String>?>,
    removeImage: MutableState<Boolean>,
) {
    // The old error is cleared first so a message from an earlier attempt does not stay visible
    // during the retry.
    busy.value = true; error.value = null
    try {
        // Title and description are trimmed, but area is sent unchanged.
        val body = SuggestionBody(
            area = area.value, title = title.value.trim(), description = text.value.trim(),
        )
        val saved: Suggestion = if (initial != null) {
            val response = app.api.send(HttpMethod.Patch, "/api/suggestions/${initial.id}", SuggestionPatchRequest(body))
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, app.api.errorText(response))
            }
            response.body()
        } else {
            val response = app.api.send(HttpMethod.Post, "/api/suggestions", SuggestionPostRequest(body))
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, app.api.errorText(response))
            }
            response.body()
        }
        // The image step comes after the save because it needs saved.id. For a new suggestion,
        // that id exists only in the POST response.
        val picked = image.value
        if (picked != null) {
            // Triple holds (bytes, file name, content type)
            val (bytes, name, type) = picked
            val resp = app.api.send(HttpMethod.Post, "/api/suggestions/${saved.id}/image") {
                setBody(MultiPartFormDataContent(formData { appendFile(bytes, type, name) }))
            }
            if (!resp.status.isSuccess()) {
                val code = resp.status.value
                // By this point the suggestion is already stored on the server, so the message
                // says so. onSaved is skipped and the form stays open.
                throw ApiException(
                    code,
                    "Der Vorschlag ist gespeichert, aber das Bild nicht: " +
                            app.api.errorText(resp)
                )
            }
        } else if (removeImage.value && initial?.imageUrl != null) {
            // Removal happens only when no new image was picked and the suggestion had an image at
            // the start.
            app.api.delete("/api/suggestions/${saved.id}/image")
        }
        onSaved()
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        // Runs in every case, even when a non-ApiException escapes to the caller.
        busy.value = false
    }
}

/**
 * Adds the bytes under form key "file" with their content type. Double quotes are stripped from
 * the name so they cannot close the quoted filename early.
 */
private fun FormBuilder.appendFile(bytes: ByteArray, contentType: String, fileName: String) =

    append(
        key = "file",
        value = bytes,
        headers = Headers.build {
            append(HttpHeaders.ContentType, contentType)
            append(
                HttpHeaders.ContentDisposition,
                "filename=\"${fileName.replace("\"", "")}\"",
            )
        },
    )
