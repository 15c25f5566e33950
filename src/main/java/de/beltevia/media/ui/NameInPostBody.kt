/*
 * Sets up a Ktor request to send a JSON body and is passed to the API as the request-setup step. A
 * null body becomes NullBody, typed as a nullable NameIn. OutgoingContent is sent as it stands,
 * with no body type. Any other value is tagged with NameIn type info, so the client's content
 * negotiation serializes it as NameIn.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.NameIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(InternalAPI::class)
class NameInPostBody(private val body: Any?) : Function1<HttpRequestBuilder, Unit> {
    override operator fun invoke(
        send: HttpRequestBuilder,
    ) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            // If typeOf throws, the TypeInfo keeps only the class, with no KType.
            val type: KType? = try { typeOf<NameIn?>() } catch (e: Throwable) { null }
            send.bodyType = TypeInfo(NameIn::class, type)
        } else {

            if (body is OutgoingContent) {
                send.body = body
                // Content that is already encoded needs no type info, so no serializer is chosen
                // for it.
                send.bodyType = null
                return
            }

            send.body = body
            val type: KType? = try { typeOf<NameIn>() } catch (e: Throwable) { null }
            send.bodyType = TypeInfo(NameIn::class, type)
        }
    }
}
