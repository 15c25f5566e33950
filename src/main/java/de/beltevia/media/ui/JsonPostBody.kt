package de.beltevia.media.ui

import de.beltevia.media.api.TvdbIdIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Request-Konfiguration für einen POST mit [body] als JSON-Body. */
internal fun jsonPostBody(body: TvdbIdIn): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    setBody(body)
}
