/*
 * Creates a user by posting trimmed form values as UserCreate to the admin users endpoint. A
 * non-success status becomes an ApiException whose message is written to error. Success passes a
 * confirmation text to onDone. Only ApiException is caught here, so any other failure reaches the
 * caller.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.UserCreate

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonElement

internal suspend fun submitNewUser(
    app: AppState,
    onDone: (String) -> Unit,
    email: MutableState<String>,
    displayName: MutableState<String>,
    password: MutableState<String>,
    isAdmin: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        val resp = app.api.send(HttpMethod.Post, "/api/admin/users") {
            contentType(ContentType.Application.Json)
            // A blank display name is sent as null, and the password is sent untrimmed.
            setBody(
                UserCreate(
                    email.value.trim(),
                    displayName.value.trim().ifBlank { null },
                    password.value,
                    isAdmin.value,
                ),
            )
        }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, app.api.errorText(resp))
        // The body is decoded as generic JSON and the value is discarded before onDone runs.
        resp.body<JsonElement>()
        // The email is trimmed again from the current state value for the confirmation.
        onDone("${email.value.trim()} angelegt.")
    } catch (e: ApiException) {
        error.value = e.message
    }
}
