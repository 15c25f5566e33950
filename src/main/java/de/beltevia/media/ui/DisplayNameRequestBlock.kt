/*
 * Builds a request configuration block that sends a DisplayNameBody as JSON content.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

private fun displayNameRequest(body: DisplayNameBody): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    setBody(body)
}
