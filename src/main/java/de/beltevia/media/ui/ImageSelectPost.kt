/*
 * Sets up a Ktor request as a JSON post of an image selection, meant to be passed as the request
 * block. It sets the JSON content type, then stores the body with type info so the client's
 * serializer can encode it.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.ImageSelect
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

class ImageSelectPost(
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(requestBuilder: HttpRequestBuilder) {
        requestBuilder.contentType(ContentType.Application.Json)
        val requestBody = body
        if (requestBody == null) {
            requestBuilder.body = NullBody
            // If the type cannot be resolved, the TypeInfo is built without a KType.
            val type = try { typeOf<ImageSelect?>() } catch (_: Throwable) { null }
            requestBuilder.bodyType = TypeInfo(ImageSelect::class, type)
        } else if (requestBody is OutgoingContent) {
            requestBuilder.body = requestBody
            requestBuilder.bodyType = null
        } else {
            // Any other object is tagged as ImageSelect for serialization.
            requestBuilder.body = requestBody
            val type = try { typeOf<ImageSelect>() } catch (_: Throwable) { null }
            requestBuilder.bodyType = TypeInfo(ImageSelect::class, type)
        }
    }
}
