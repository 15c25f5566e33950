/*
 * Sets a JSON content type and a DetectIn-typed body on a Ktor request builder, packaged as a
 * reusable function object. The value given at construction decides the branch: null, prebuilt
 * content, or any other object, which is labelled as DetectIn.
 */
package de.beltevia.media.ui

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
class DetectLibraryPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
        when (val value = body) {
            null -> {
                // With no value, NullBody stands in and the declared type is nullable DetectIn.
                builder.body = NullBody
                val type: KType? = try {
                    typeOf<DetectIn?>()
                } catch (e: Throwable) {
                    null
                }
                builder.bodyType = TypeInfo(DetectIn::class, type)
            }
            is OutgoingContent -> {
                builder.body = value
                // Prebuilt content carries its own encoding, so bodyType is left null.
                builder.bodyType = null
            }
            else -> {
                builder.body = value
                // A failing typeOf is swallowed; the TypeInfo then has only DetectIn::class.
                val type: KType? = try {
                    typeOf<DetectIn>()
                } catch (e: Throwable) {
                    null
                }
                builder.bodyType = TypeInfo(DetectIn::class, type)
            }
        }
    }
}
