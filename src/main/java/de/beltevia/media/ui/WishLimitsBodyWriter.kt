/*
 * Works as a request-configuration block for a Ktor request. It always sets the JSON content type,
 * then sets the body and its type info in one of three cases, depending on the value it was built
 * with.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.WishLimits

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo

/**
 * Schreibt den Request-Body als JSON mit festem Typ [WishLimits];
 * ein `null`-Body wird als [NullBody] gesendet.
 */
@OptIn(InternalAPI::class)
class WishLimitsBodyWriter(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        if (body == null) {
            request.body = NullBody
            request.bodyType = typeInfo<WishLimits?>()
        } else if (body is OutgoingContent) {
            request.body = body
            request.bodyType = null
        } else {
            // Any other value is declared as WishLimits whatever its real class, so serialization
            // uses the WishLimits type.
            request.body = body
            request.bodyType = typeInfo<WishLimits>()
        }
    }
}
