/*
 * Applies a JSON body to a Ktor request builder, typed as MailPreviewIn. A null body becomes
 * NullBody with a nullable type, and ready OutgoingContent skips typing.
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
class MailPreviewPostBody2(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        // Returning early means the content type stays JSON even when no payload is sent.
        if (body == null) {
            send.body = NullBody
            send.bodyType = TypeInfo(MailPreviewIn::class, try { typeOf<MailPreviewIn?>() } catch (e: Throwable) { null })
            return
        }
        if (body is OutgoingContent) {
            send.body = body
            send.bodyType = null
        } else {
            send.body = body
            // Any other object is labelled MailPreviewIn for serialization, whatever its runtime
            // class is.
            send.bodyType = TypeInfo(MailPreviewIn::class, try { typeOf<MailPreviewIn>() } catch (e: Throwable) { null })
        }
    }
}
