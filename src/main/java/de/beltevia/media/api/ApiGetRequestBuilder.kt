/*
 * Function object that adds each non-null query pair to a Ktor request as a URL parameter,
 * following the order of the array.
 */
package de.beltevia.media.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter

class ApiGetRequestBuilder(
    private val query: Array<out Pair<String, Any?>>
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        query.forEach { (name, value) ->
            if (value != null) {
                request.parameter(name, value)
            }
        }
    }
}
