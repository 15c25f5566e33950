/*
 * Prepares a Ktor request builder to send a body as JSON, recording SystemMail type info so the
 * client's serializer can encode it. A null body becomes NullBody typed as nullable SystemMail.
 * Ready OutgoingContent passes through with no type info, and any other value gets non-null
 * SystemMail type info.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.SystemMail
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private class SystemMailBodySetup(private val body: Any?) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
        if (body == null) {
            builder.body = NullBody
            // If typeOf throws, the KType falls back to null, so TypeInfo carries only the
            // SystemMail class.
            val type: KType? = try {
                typeOf<SystemMail?>()
            } catch (e: Throwable) {
                null
            }
            builder.bodyType = TypeInfo(SystemMail::class, type)
            return
        } else if (body is OutgoingContent) {
            builder.body = body
            builder.bodyType = null
            return
        }
        builder.body = body
        val type: KType? = try {
            typeOf<SystemMail>()
        } catch (e: Throwable) {
            null
        }
        builder.bodyType = TypeInfo(SystemMail::class, type)
    }
}
