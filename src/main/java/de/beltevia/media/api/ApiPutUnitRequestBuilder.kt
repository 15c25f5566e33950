/*
 * Function object that marks a Ktor request as JSON and sets its body from one held value,
 * choosing among three body modes by that value's kind.
 */
package de.beltevia.media.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo

class ApiPutUnitRequestBuilder(
    private val body: Any?
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // With a null value the request carries an empty body, yet still keeps the JSON content
        // type.
        if (body == null) {
            request.body = NullBody
            request.bodyType = TypeInfo(Any::class)
        } else if (body is OutgoingContent) {
            request.body = body
            request.bodyType = null
        } else {
            request.body = body
            request.bodyType = TypeInfo(Any::class)
        }
    }
}
