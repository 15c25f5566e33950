/*
 * Request-builder callback that marks the body as JSON and installs it with the TypeInfo that
 * content negotiation needs to serialize it as a PasswordChange. A null body becomes NullBody
 * typed as nullable PasswordChange, and any other plain value keeps the non-null type.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.PasswordChange

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(InternalAPI::class)
class PasswordChangePostBody(private val body: Any?) : Function1<HttpRequestBuilder, Unit> {
    override operator fun invoke(
        send: HttpRequestBuilder,
    ) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            // If reflection can't build the KType, the type is null and only the class is left to
            // guide serialization.
            val type: KType? = try { typeOf<PasswordChange?>() } catch (e: Throwable) { null }
            send.bodyType = TypeInfo(PasswordChange::class, type)
        } else {

            // Content that is already encoded is sent unchanged with no body type, so it isn't
            // serialized a second time.
            if (body is OutgoingContent) {
                send.body = body
                send.bodyType = null
                return
            }

            send.body = body
            val type: KType? = try { typeOf<PasswordChange>() } catch (e: Throwable) { null }
            send.bodyType = TypeInfo(PasswordChange::class, type)
        }
    }
}
