/*
 * Sets a Ktor request to JSON and fills its body from the captured value in one of three ways:
 * null becomes NullBody with nullable SeriesEditIn type info, OutgoingContent is passed through
 * with no type info, and any other value gets SeriesEditIn type info for serialization.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.SeriesEditIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

class SeriesEditBodySetter(private val body: Any?) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            send.bodyType = typeInfo<SeriesEditIn?>()
            return
        }
        if (body is OutgoingContent) {
            send.body = body
            send.bodyType = null
            return
        }
        send.body = body
        send.bodyType = typeInfo<SeriesEditIn>()
    }
}
