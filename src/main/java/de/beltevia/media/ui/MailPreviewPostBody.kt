/*
 * Prepares a Ktor request to carry a MailPreviewIn body as JSON. It sets the content type first,
 * then stores the body together with the type info a serializer would use, taking a separate path
 * when the body is null.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

@OptIn(InternalAPI::class)
class MailPreviewPostBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            // If typeOf throws, the TypeInfo keeps only the class and a null Kotlin type.
            send.bodyType = TypeInfo(MailPreviewIn::class, try { typeOf<MailPreviewIn?>() } catch (e: Throwable) { null })
            return
        }
        if (body is OutgoingContent) {
            send.body = body
            // Already-built content is sent unchanged, so no type info is attached.
            send.bodyType = null
        } else {
            send.body = body
            send.bodyType = TypeInfo(MailPreviewIn::class, try { typeOf<MailPreviewIn>() } catch (e: Throwable) { null })
        }
    }
}
