/*
 * Sets up a request with a JSON body and a type that depends on the body: null becomes NullBody
 * typed as nullable ListItemIn, OutgoingContent goes in untyped, and anything else is typed as
 * ListItemIn.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.ListItemIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

class ListItemPostBlock(private val body: Any?) :
    (HttpRequestBuilder) -> Unit {
    override fun invoke(b: HttpRequestBuilder) {
        b.contentType(ContentType.Application.Json)
        if (body == null) {
            b.setBody(NullBody)
            b.bodyType = typeInfo<ListItemIn?>()
        } else if (body is OutgoingContent) {
            b.setBody(body)
            // OutgoingContent already carries its own content, so no type is recorded for
            // serialization.
            b.bodyType = null
        } else {
            b.setBody(body)
            b.bodyType = typeInfo<ListItemIn>()
        }
    }
}
