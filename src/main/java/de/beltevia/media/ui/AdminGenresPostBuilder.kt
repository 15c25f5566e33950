/*
 * Configures a Ktor request to carry a genre body as JSON. It always sets the JSON content type,
 * then picks the body and its type info by what kind of value body holds.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.NameIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal class AdminGenresPostBuilder(
    private val body: Any?,
) : Function1<HttpRequestBuilder, Unit> {
    override operator fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // A null body is sent as NullBody, while the type info still names NameIn.
        if (body == null) {
            request.body = NullBody
            // The Kotlin type is optional; reflection failures leave it unset.
            request.bodyType =
                TypeInfo(
                    NameIn::class,
                    runCatching { typeOf<NameIn>() }.getOrNull(),
                )
        } else if (body is OutgoingContent) {
            // Ready-made OutgoingContent is sent as is, with no type info attached.
            request.body = body
            request.bodyType = null
        } else {
            // Any other object, such as the NameIn built by the save coroutine, is tagged with
            // NameIn type info even if its class differs.
            request.body = body
            request.bodyType =
                TypeInfo(
                    NameIn::class,
                    runCatching { typeOf<NameIn>() }.getOrNull(),
                )
        }
    }
}
