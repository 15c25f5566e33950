/*
 * Used as a request-builder lambda, it marks the request as JSON and sets its body and declared
 * body type from the value it was given.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.TmdbIdIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

@OptIn(InternalAPI::class)
internal class PostBodyBuilder(
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
        // Null becomes NullBody typed TmdbIdIn?, OutgoingContent goes through with no declared
        // type, and every other value is declared TmdbIdIn whatever its runtime class.
        when (body) {
            null -> {
                builder.body = NullBody
                builder.bodyType = typeInfo<TmdbIdIn?>()
            }

            is OutgoingContent -> {
                builder.body = body
                builder.bodyType = null
            }

            else -> {
                builder.body = body
                builder.bodyType = typeInfo<TmdbIdIn>()
            }
        }
    }
}
