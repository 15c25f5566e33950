package de.beltevia.media.ui

import de.beltevia.media.api.NameIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

class NameInPostBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(it: HttpRequestBuilder) {
        it.contentType(ContentType.Application.Json)
        // A null body is still typed as NameIn, so serialization has a declared type.
        if (body == null) {
            it.body = NullBody
                // If typeOf throws, the TypeInfo carries only the class.
                it.bodyType = TypeInfo(
                    NameIn::class,
                    kotlin.runCatching { typeOf<NameIn>() }.getOrNull(),
                )
        } else {
            // Content that is already encoded is sent as is, with no type info.
            if (body is OutgoingContent) {
                it.body = body
                it.bodyType = null
            } else {
                it.body = body
                it.bodyType = TypeInfo(
                    NameIn::class,
                    kotlin.runCatching { typeOf<NameIn>() }.getOrNull(),
                )
            }
        }
    }
}
