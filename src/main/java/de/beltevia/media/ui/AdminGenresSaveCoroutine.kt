/*
 * Creates a genre from the name field through the admin API. On a success status it reads the JSON
 * reply, clears the field and increments the tick counter. On an ApiException it stores the
 * message in error and leaves the name and tick unchanged.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.NameIn
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class AdminGenresSaveCoroutine(
    private val app: AppState,
    private val name: MutableState<String>,
    private val tick: MutableState<Int>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val api = app.api
            // Leading and trailing whitespace is trimmed, so "  Jazz " is posted as "Jazz".
            val body = NameIn(name = name.value.trim())
            val response = api.send(HttpMethod.Post, "/api/admin/genres", AdminGenresPostBuilder(body))
            // Any non-success status becomes an ApiException carrying the status code and the
            // API's error text, which the catch below stores in error.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            val typeInfo =
                TypeInfo(
                    JsonElement::class,
                    runCatching { typeOf<JsonElement>() }.getOrNull(),
                )
            // The reply is read as JSON and discarded; if this read or cast throws, the name is
            // not cleared and the tick is not incremented.
            response.call.bodyNullable(typeInfo) as JsonElement
            name.value = ""
            tick.value = tick.value + 1
        } catch (e: ApiException) {
            // Only ApiException is caught; every other exception propagates to the caller.
            error.value = e.message
        }
    }
}
