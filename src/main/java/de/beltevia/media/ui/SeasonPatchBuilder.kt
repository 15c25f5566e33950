/*
 * Sets up a request as JSON and assigns body and bodyType by case. A null body becomes NullBody
 * typed as a nullable JsonObject. Ready OutgoingContent passes through without type info. Any
 * other value is given JsonObject type info.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.serialization.json.JsonObject

/**
 * Writing request.body and bodyType directly is marked InternalAPI in Ktor, so the opt-in is
 * required.
 */
@OptIn(InternalAPI::class)
private class SeasonPatchBuilder(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        if (body == null) {
            request.body = NullBody
            request.bodyType = typeInfo<JsonObject?>()
        } else if (body is OutgoingContent) {
            request.body = body
            // OutgoingContent is already serialized, so no type info is needed.
            request.bodyType = null
        } else {
            request.body = body
            request.bodyType = typeInfo<JsonObject>()
        }
    }
}
