package de.beltevia.media.player

import de.beltevia.media.api.Heartbeat
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Request-Block für den Heartbeat-POST: JSON-Content-Type und Body. */
internal fun heartbeatPostBlock(body: Heartbeat): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    setBody(body)
}
