/*
 * Sets the request's content type to JSON and attaches the body, with type info so the client can
 * serialize it.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.ProgressIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/** Request builder of the progress `put`: sends [body] as JSON, typed as [ProgressIn]. */
@OptIn(InternalAPI::class)
private class SetJsonBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        val b = body
        // A null body becomes NullBody typed as nullable ProgressIn. Prebuilt OutgoingContent
        // passes through untyped. Any other value is typed as ProgressIn.
        if (b == null) {
            request.body = NullBody
            request.bodyType = typeInfo<ProgressIn?>()
        } else if (b is OutgoingContent) {
            request.body = b
            request.bodyType = null
        } else {
            request.body = b
            request.bodyType = typeInfo<ProgressIn>()
        }
    }
}
