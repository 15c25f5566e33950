package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.SavedAccount
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.RefreshRequest

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Asks the server to revoke the saved account's refresh token. Any failure is
 * swallowed by runCatching.
 */
internal class LogoutJob(
    private val app: AppState,
    private val account: SavedAccount,
) {
    suspend operator fun invoke() {
        runCatching {
            val request = RefreshRequest(account.refreshToken)
            val res = app.api.send(HttpMethod.Post, "/api/auth/logout") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // A non-success status is thrown so runCatching discards it like a network failure;
            // the caller never learns whether the token was revoked.
            if (!res.status.isSuccess()) throw ApiException(res.status.value, app.api.errorText(res))
        }
        // Errors are ignored.
    }
}
