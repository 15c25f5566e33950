/*
 * Configures a Ktor request builder to send a JSON body for the TVDB id endpoint, and serves as
 * the builder block handed to api.send.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.TvdbIdIn
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI

@OptIn(InternalAPI::class)
class PostTvdbIdRequest(private val body: Any?) : (io.ktor.client.request.HttpRequestBuilder) -> Unit {
    override fun invoke(send: io.ktor.client.request.HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        // A null body is sent as NullBody typed as a nullable TvdbIdIn. Ready-made OutgoingContent
        // goes out unchanged with no type, and any other value is tagged as TvdbIdIn so it can be
        // serialized.
        if (body == null) {
            send.body = NullBody
            send.bodyType = io.ktor.util.reflect.TypeInfo(TvdbIdIn::class, kotlin.reflect.typeOf<TvdbIdIn?>())
        } else when (body) {
            is OutgoingContent -> {
                send.body = body
                send.bodyType = null
            }
            else -> {
                send.body = body
                send.bodyType = io.ktor.util.reflect.TypeInfo(TvdbIdIn::class, kotlin.reflect.typeOf<TvdbIdIn>())
            }
        }
    }
}
