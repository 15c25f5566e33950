package de.beltevia.media.ui

import de.beltevia.media.api.WishCreate

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * Setzt einen POST mit JSON-Body.
 */
@OptIn(InternalAPI::class)
fun requestBuilder(body: Any?): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    if (body == null) {
        this.body = NullBody; bodyType = typeInfo<WishCreate>()
    } else if (body is OutgoingContent) {
        // OutgoingContent goes out as is with no body type; every other body is typed as
        // WishCreate.
        this.body = body; bodyType = null
    } else {
        this.body = body; bodyType = typeInfo<WishCreate>()
    }
}
