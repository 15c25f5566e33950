/*
 * Prepares a Ktor request body as JSON and picks the handling by the value's form. Null becomes
 * NullBody, and prebuilt OutgoingContent passes through untouched. Any other value is set along
 * with SeriesWatchedIn type info so the serializer can encode it.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.SeriesWatchedIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.typeOf

class SeriesBadgesPutRequest(val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
        val value = body
        if (value == null) {
            builder.body = NullBody
            // If type reflection throws, TypeInfo carries only the class with a null kType.
            val kType = try {
                typeOf<SeriesWatchedIn?>()
            } catch (_: Throwable) {
                null
            }
            builder.bodyType = TypeInfo(SeriesWatchedIn::class, kType)
            return
        }

        // Outgoing content is already encoded, so no bodyType is needed.
        if (value is OutgoingContent) {
            builder.body = value
            builder.bodyType = null
            return
        }

        builder.body = value
        val kType = try {
            typeOf<SeriesWatchedIn>()
        } catch (_: Throwable) {
            null
        }
        builder.bodyType = TypeInfo(SeriesWatchedIn::class, kType)
    }
}
