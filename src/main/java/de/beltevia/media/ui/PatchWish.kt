/*
 * Sends one PATCH request for a wish group's subscription, choosing the admin or user path, and
 * only signals the outcome: a non-success status becomes an ApiException carrying the status code
 * and the API's error text.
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

/** Sendet WishPatch(false) per PATCH an .../wishes/:id der Gruppe (Admin-Pfad, wenn admin). */
suspend fun patchWish(admin: Boolean, app: AppState, g: WishGroup) {
    val api = app.api
    // A null g.abo throws here, before any request is sent.
    val r = api.send(
        HttpMethod.Patch,
        if (admin) "/api/admin/wishes/${g.abo!!.id}" else "/api/wishes/${g.abo!!.id}",
    ) { contentType(ContentType.Application.Json); setBody(WishPatch(false)) }
    // On success the body is still decoded as Wish, but the function returns Unit.
    if (r.status.isSuccess()) r.body<Wish>() else throw ApiException(r.status.value, api.errorText(r))
}
