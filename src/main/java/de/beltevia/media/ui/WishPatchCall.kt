/*
 * Patches one wish with WishPatch(true) as JSON at its /api/wishes path; a non-success status is
 * thrown as an ApiException with the code and error text, otherwise the body is parsed as a Wish.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Wish
import de.beltevia.media.api.WishPatch
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Sendet WishPatch(true) per PATCH für den Wunsch `last`. */
internal class WishPatchCall(private val app: AppState, private val last: Wish) {

    suspend operator fun invoke() {
        val api = app.api
        val patch = WishPatch(true)
        val response = api.send(HttpMethod.Patch, "/api/wishes/" + last.id) {
            contentType(ContentType.Application.Json)
            setBody(patch)
        }
        // The status is checked before the body is read, so an error response never reaches Wish
        // parsing.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        response.body<Wish>()
    }
}
