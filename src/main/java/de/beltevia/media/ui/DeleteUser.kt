/*
 * Asks the admin API to delete the given user by id.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.AdminUser

internal suspend fun deleteUser(app: AppState, user: AdminUser) {
    app.api.delete("/api/admin/users/${user.id}")
}
