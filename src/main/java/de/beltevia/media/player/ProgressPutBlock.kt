package de.beltevia.media.player

import de.beltevia.media.api.ProgressIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Request-Block für den Fortschritts-PUT: JSON-Content-Type und Body. */
internal fun progressPutBlock(body: ProgressIn): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    setBody(body)
}
