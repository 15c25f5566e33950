/*
 * Deletes a favorite, swallowing any failure, then always increments app.refreshTick.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.FavoriteName

internal suspend fun deleteFavorite(app: AppState, favorite: FavoriteName) {
    runCatching { app.api.delete("/api/favorites/${favorite.id}") }
    app.refreshTick++
}
