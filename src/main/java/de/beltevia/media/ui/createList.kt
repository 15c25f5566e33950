/*
 * Creates a user list by sending its name as JSON in a POST to /api/lists, then bumps the app's
 * refresh counter.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.NameIn
import de.beltevia.media.api.UserList
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend fun createList(app: AppState, name: String) {
    // runCatching absorbs any failure, such as the ApiException or a decoding error, so the
    // counter still increments.
    runCatching {
        val api = app.api
        val response = api.send(
            HttpMethod.Post,
            "/api/lists",
            NameInPostBody(body = NameIn(name)),
        )
        // A status outside 2xx becomes an ApiException carrying the server's error text.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        response.call.bodyNullable(TypeInfo(
            UserList::class,
            kotlin.runCatching { typeOf<UserList>() }.getOrNull(),
        )) as UserList
    }

    app.refreshTick++
}
