/*
 * Sends the request dialog's choices as a POST to /api/wishes and reports the result through the
 * caller's state holders. On success, onDone gets a confirmation text. An ApiException goes into
 * error, and busy is reset to false in every case.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ReqDetail
import de.beltevia.media.api.RequestForUser
import de.beltevia.media.api.Wish
import de.beltevia.media.api.WishCreate

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope

/** Stellt die Anfrage (eigene oder für einen anderen Nutzer). */
internal suspend fun CoroutineScope.RequestDialogSubmit(
    app: AppState,
    detail: ReqDetail,
    isSeries: Boolean,
    chosen: SnapshotStateList<Int>,
    onDone: (String) -> Unit,
    future: MutableState<Boolean>,
    note: MutableState<String>,
    forUser: MutableState<RequestForUser?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Seasons only count for series: a film sends null and false. The chosen seasons are
        // sorted, so [3,1,2] goes out as [1,2,3]. A blank note becomes null.
        val req = WishCreate(
            mediaType = detail.mediaType,
            tmdbId = detail.tmdbId,
            seasons = if (isSeries) chosen.sorted() else null,
            futureSeasons = if (isSeries) future.value else false,
            note = note.value.trim().ifBlank { null },
            forUserId = forUser.value?.id,
        )
        val res = app.api.send(HttpMethod.Post, "/api/wishes", requestBuilder(req))
        // A status outside 2xx becomes an ApiException with the server's error text, which the
        // catch below puts into error.
        if (!res.status.isSuccess()) throw ApiException(res.status.value, app.api.errorText(res))
        res.call.body<Wish>()
        // The message differs when the request is made for another user.
        onDone(
            forUser.value?.let { "Für ${it.email} angefragt (offen, zählt nicht für seine Grenze)." }
                ?: "Anfrage gestellt. Du bekommst eine Mail, sobald sie bearbeitet ist."
        )
    } catch (e: ApiException) { error.value = e.message
    } finally { busy.value = false }
}
