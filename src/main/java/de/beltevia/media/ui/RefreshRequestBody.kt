/*
 * Applies a fixed value as the JSON body of an HttpRequestBuilder, choosing the body and its type
 * info so the serializer can encode it, or pass it through when it is already prepared content.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.RefreshRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

internal class RefreshRequestBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    /**
     * Assigning body and bodyType directly needs the InternalAPI opt-in.
     */
    @OptIn(InternalAPI::class)
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        when {
            body == null -> {
                send.body = NullBody
                send.bodyType = typeInfo<RefreshRequest?>()
            }

            // Prepared content is sent unchanged, so no type info is set.
            body is OutgoingContent -> {
                send.body = body
                send.bodyType = null
            }

            else -> {
                send.body = body
                send.bodyType = typeInfo<RefreshRequest>()
            }
        }
    }
}
