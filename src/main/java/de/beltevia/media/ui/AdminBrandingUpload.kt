/*
 * Sends a picked file as a multipart POST to the admin branding endpoint for one slot and reports
 * progress through a shared text state. uploadBranding first shows a progress text, then builds
 * the form with appendBrandingFile. A success status increments the tick counter so readers of it
 * can refresh. A non-success response becomes an ApiException, whose message ends up in the same
 * info state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

// appended binary file part with explicit content type and filename
private fun FormBuilder.appendBrandingFile(bytes: ByteArray, contentType: String, name: String) {
    append(
        key = "file",
        value = bytes,
        headers = Headers.build {
            append(HttpHeaders.ContentType, contentType)
            // Quotes are stripped so they cannot close the quoted filename early; for example,
            // my"logo.png is sent as mylogo.png.
            append(HttpHeaders.ContentDisposition, "filename=\"${name.replace("\"", "")}\"")
        },
    )
}

// Uploads the picked file into the given branding slot; bumps the tick on success so the preview reloads.
internal suspend fun uploadBranding(
    app: AppState,
    slot: String,
    info: MutableState<String?>,
    bytes: ByteArray,
    type: String,
    name: String,
    tick: MutableState<Int>,
) {
    info.value = "Lade hoch …"
    // The value of this try expression becomes the final status text, and an ApiException,
    // including the one thrown below, yields its message instead.
    info.value = try {
        val response = app.api.send(HttpMethod.Post, "/api/admin/branding/$slot") {
            setBody(MultiPartFormDataContent(formData { appendBrandingFile(bytes, type, name) }))
        }
        if (response.status.isSuccess()) {
            tick.value = tick.value + 1
            "Hochgeladen."
        } else {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
    } catch (e: ApiException) {
        e.message
    }
}
