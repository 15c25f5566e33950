/*
 * Sets up a PATCH request as JSON and picks the body and its declared type so that Ktor's content
 * serializer knows what to encode.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/** Setzt den JSON-Body für PATCH mit dem Typ [SuggestionBody]. */
class SuggestionPatchRequest(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // A null body becomes NullBody, declared as a nullable SuggestionBody.
        if (body == null) {
            request.body = NullBody
            request.bodyType = typeInfo<SuggestionBody?>()
        } else if (body is OutgoingContent) {
            request.body = body
            request.bodyType = null
        } else {
            // Any other value is declared as SuggestionBody, whatever its runtime class.
            request.body = body
            request.bodyType = typeInfo<SuggestionBody>()
        }
    }
}
