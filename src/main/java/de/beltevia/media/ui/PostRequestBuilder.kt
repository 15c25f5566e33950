/*
 * Applied to a Ktor request builder, sets the JSON content type and picks body and body type by
 * the value held.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

/** Setzt für einen POST den Content-Type JSON sowie Body und Body-Typ. */
private class PostRequestBuilder(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override operator fun invoke(b: HttpRequestBuilder) {
        b.contentType(ContentType.Application.Json)
        // Null sends NullBody, typed as a nullable string map.
        if (body == null) {
            b.body = NullBody
            b.bodyType = TypeInfo(Map::class, typeOf<Map<String, String>?>())
        } else if (body is OutgoingContent) {
            b.body = body
            // Ready-made content carries no type info.
            b.bodyType = null
        } else {
            b.body = body
            // Every other value is declared a string map, whatever its class.
            b.bodyType = TypeInfo(Map::class, typeOf<Map<String, String>>())
        }
    }
}
