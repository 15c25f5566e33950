/*
 * Turns a constructor value into a JSON request body on a Ktor HttpRequestBuilder, setting body
 * and bodyType according to its kind.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.PreferencesIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// JSON request body for a PUT of PreferencesIn; the type info falls back to no KType if reflection fails.
class PreferencesPutBodyProfile(val body: Any?) : (HttpRequestBuilder) -> Unit {
    /**
     * Invoked on the builder; the JSON content type is set before any branch runs.
     */
    override fun invoke(block: HttpRequestBuilder) {
        block.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                block.body = NullBody
                // When null, NullBody is sent and the type info stays nullable; if typeOf throws,
                // only the class is kept.
                val type: KType? = try { typeOf<PreferencesIn?>() } catch (e: Throwable) { null }
                block.bodyType = TypeInfo(PreferencesIn::class, type)
            }
            is OutgoingContent -> {
                block.body = body
                // Existing OutgoingContent needs no serialization, so bodyType is cleared.
                block.bodyType = null
            }
            else -> {
                block.body = body
                // Other values get non-null PreferencesIn type info.
                val type: KType? = try { typeOf<PreferencesIn>() } catch (e: Throwable) { null }
                block.bodyType = TypeInfo(PreferencesIn::class, type)
            }
        }
    }
}
