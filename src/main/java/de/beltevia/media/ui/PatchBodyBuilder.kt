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
 * request-Builder für PATCH: setzt `contentType(Application.Json)` und den Body
 * mit [JsonObject] als Body-Typ.
 */
@OptIn(InternalAPI::class)
internal class PatchBodyBuilder(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        // Set before the branches, so it applies to every case, including a null body and
        // OutgoingContent.
        builder.contentType(ContentType.Application.Json)
        if (body == null) {
            // null → NullBody
            builder.body = NullBody
            // A null body still declares JsonObject as its type.
            builder.bodyType = typeInfo<JsonObject?>()
            return
        }
        // OutgoingContent wird unverändert und ohne Body-Typ übernommen.
        if (body is OutgoingContent) {
            builder.body = body
            // Cleared so that no body type set earlier on the builder stays attached to this
            // content.
            builder.bodyType = null
            return
        }
        // Sonst: Body mit JsonObject als Body-Typ.
        builder.body = body
        // The declared type is always JsonObject, whatever the runtime class of body.
        builder.bodyType = typeInfo<JsonObject>()
    }
}
