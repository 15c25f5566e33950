/*
 * Posts an empty JSON body to the user's admin two-factor reset route and raises ApiException on
 * any non-success status.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.ApiException
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Zurücksetzen der 2FA eines Nutzers durch den Admin. */
internal suspend fun resetTwoFactor(app: AppState, user: AdminUser) {
    val r = app.api.send(HttpMethod.Post, "/api/admin/users/${user.id}/reset-2fa") {
        contentType(ContentType.Application.Json)
        setBody(emptyMap<String, String>())
    }
    // The exception carries the numeric status code and errorText's reading of the response.
    if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
}
