package de.beltevia.media.ui

import de.beltevia.media.api.FavoriteCreate
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * Setting body and bodyType directly is internal Ktor API.
 */
@OptIn(InternalAPI::class)
class FavoritePostBlock(private val body: Any?) :
    (HttpRequestBuilder) -> Unit {
    override fun invoke(b: HttpRequestBuilder) {
        b.contentType(ContentType.Application.Json)
        when (val payload = body) {
            null -> {
                b.body = NullBody
                b.bodyType = typeInfo<FavoriteCreate>()
            }
            is OutgoingContent -> {
                b.body = payload
                // Already-serialized content needs no type, so no serializer runs on it.
                b.bodyType = null
            }
            else -> {
                b.body = payload
                // Other values are declared as FavoriteCreate, whatever their runtime class.
                b.bodyType = typeInfo<FavoriteCreate>()
            }
        }
    }
}
