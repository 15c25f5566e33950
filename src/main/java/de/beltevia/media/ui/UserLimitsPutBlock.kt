package de.beltevia.media.ui

import de.beltevia.media.api.UserLimitsIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Request block for a PUT with a JSON [UserLimitsIn] body. */
class UserLimitsPutBlock(private val body: UserLimitsIn) : (HttpRequestBuilder) -> Unit {
    /**
     * Only the content type and body are set here, so the caller supplies the method and path.
     */
    override fun invoke(b: HttpRequestBuilder) {
        b.contentType(ContentType.Application.Json)
        b.setBody(body)
    }
}
