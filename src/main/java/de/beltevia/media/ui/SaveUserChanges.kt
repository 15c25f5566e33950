/*
 * Sends an admin's edits of one user to the server in up to two requests. The first is a PATCH
 * that carries only the fields that differ from the loaded user. The second is a PUT of the chosen
 * library IDs, sent only if that set changed. A request is skipped when it has nothing to send. A
 * non-success status throws ApiException with the server's error text, so a failed PATCH stops the
 * library update from being sent.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.beltevia.media.AppState
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LibraryIds
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Patcht die geänderten Felder des Users und setzt die Biblioteken-Freigaben. */
internal suspend fun saveUserChanges(
    app: AppState, user: AdminUser, chosen: SnapshotStateList<String>,
    password: MutableState<String>, admin: MutableState<Boolean>, active: MutableState<Boolean>,
    displayName: MutableState<String>, theme: MutableState<String>,
    skipIntro: MutableState<Boolean>, skipWatched: MutableState<Boolean>,
    movieLimit: MutableState<String>, seriesLimit: MutableState<String>,
    clearPin: MutableState<Boolean>,
) {
    val patch = buildJsonObject {
        // A blank field means the password stays as it is; there is no stored password to compare
        // against.
        if (password.value.isNotBlank()) put("password", JsonPrimitive(password.value))
        if (admin.value != user.isAdmin) put("is_admin", JsonPrimitive(admin.value))
        if (active.value != user.isActive) put("is_active", JsonPrimitive(active.value))
        val dn = displayName.value.trim()
        // A null display name counts as empty, so leaving an unset name empty sends nothing; the
        // trimmed text is both compared and sent.
        if (dn != (user.displayName ?: "")) put("display_name", JsonPrimitive(displayName.value.trim()))
        val th = theme.value
        // A user without a theme counts as "rot", so picking "rot" for that user sends nothing.
        if (th != (user.theme ?: "rot")) put("theme", JsonPrimitive(theme.value))
        if (skipIntro.value != user.skipIntroAuto)
            put("skip_intro_auto", JsonPrimitive(skipIntro.value))
        if (skipWatched.value != user.randomSkipWatched)
            put("random_skip_watched", JsonPrimitive(skipWatched.value))
        // Text that is not a number becomes null: with a stored limit of 5, an empty field sends
        // JSON null, while "5" sends nothing.
        val movieInt = movieLimit.value.toIntOrNull()
        if (movieInt != user.wishMovieLimit) put("wish_movie_limit", JsonPrimitive(movieInt))
        val seriesInt = seriesLimit.value.toIntOrNull()
        if (seriesInt != user.wishSeriesLimit) put("wish_series_limit", JsonPrimitive(seriesInt))
        // This flag is sent whenever it is set; there is no comparison with the user.
        if (clearPin.value) put("clear_switch_pin", JsonPrimitive(true))
    }
    if (!patch.isEmpty()) {
        val api = app.api
        val response = api.send(HttpMethod.Patch, "/api/admin/users/${user.id}") {
            contentType(ContentType.Application.Json)
            setBody(patch)
        }
        // Antwort wird gelesen, aber nicht weiter ausgewertet
        if (response.status.isSuccess()) {
            // The body is read and then discarded.
            response.body<JsonElement>()
        } else {
            throw ApiException(response.status.value, api.errorText(response))
        }
    }
    // The comparison is by set, so order and duplicates do not count: [b, a] against [a, b] sends
    // nothing.
    if (chosen.toSet() != user.libraryIds.toSet()) {
        val api = app.api
        val response = api.send(HttpMethod.Put, "/api/admin/users/${user.id}/libraries") {
            contentType(ContentType.Application.Json)
            setBody(LibraryIds(chosen.toList()))
        }
        if (response.status.isSuccess()) {
            response.body<JsonElement>()
        } else {
            throw ApiException(response.status.value, api.errorText(response))
        }
    }
}
