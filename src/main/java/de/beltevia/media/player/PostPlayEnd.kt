/*
 * Request-builder block that sends a play-end payload as JSON on a Ktor request. It sets the JSON
 * content type first. It then chooses the body and its type info by what was passed: null,
 * ready-made OutgoingContent, or an object left to the serializer.
 */
package de.beltevia.media.player

import de.beltevia.media.api.PlayEnd
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

/**
 * Setzt JSON als Inhaltstyp und das Wiedergabe-Ende als Rumpf der Anfrage.
 */
class PostPlayEnd(private val body: Any?) : Function1<HttpRequestBuilder, Unit> {
    @OptIn(InternalAPI::class)
    operator override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                request.body = NullBody
                // If typeOf fails, the KType is left null instead of aborting the request setup.
                request.bodyType = TypeInfo(PlayEnd::class, try { typeOf<PlayEnd?>() } catch (e: Throwable) { null })
            }
            is OutgoingContent -> {
                request.body = body
                // Already-encoded content is sent as is and needs no type info.
                request.bodyType = null
            }
            else -> {
                request.body = body
                // Any other object is declared as PlayEnd, so it is serialized as that type.
                request.bodyType = TypeInfo(PlayEnd::class, try { typeOf<PlayEnd>() } catch (e: Throwable) { null })
            }
        }
    }
}
