/*
 * Saves the boolean preference by PUT, stores the returned Me in app on success, and otherwise
 * resets the UI state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

suspend fun savePreference(app:AppState, v:Boolean, skipWatched:MutableState<Boolean>, prefError:MutableState<String?>) {
    try {
        val api = app.api
        val response = api.send(HttpMethod.Put, "/api/auth/me/preferences", PreferencesPutBodyProfile(PreferencesIn(v)))
        // A non-success status is thrown as ApiException so the catch handles it like any other
        // failure, setting skipWatched to !v and writing the message to prefError.
        if (!response.status.isSuccess()) { val status = response.status.value; throw ApiException(status, api.errorText(response)) }
        val me = response.body<Me>(); app.me = me }
    catch (e: Exception) { skipWatched.value = !v; prefError.value = e.message ?: "Konnte nicht gespeichert werden." }
}
