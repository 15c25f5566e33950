/*
 * Request-builder lambda that marks the request as JSON and stores body on it, attaching
 * TelegramTestIn type information so the client's serializer can encode it.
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
class TelegramTestInBodyBuilder(
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                builder.body = NullBody
                // null is replaced by NullBody but keeps a nullable TelegramTestIn type; if typeOf
                // fails, the Kotlin type is null instead of an exception.
                builder.bodyType = TypeInfo(TelegramTestIn::class, runCatching { typeOf<TelegramTestIn?>() }.getOrNull())
            }
            is OutgoingContent -> {
                builder.body = body
                // Content that is already outgoing is sent as is, so no type is set.
                builder.bodyType = null
            }
            else -> {
                builder.body = body
                builder.bodyType = TypeInfo(TelegramTestIn::class, runCatching { typeOf<TelegramTestIn>() }.getOrNull())
            }
        }
    }
}
