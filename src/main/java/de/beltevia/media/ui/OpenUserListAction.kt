/*
 * A no-argument callback that pushes the screen for the given user list, by its id alone, onto app
 * navigation.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.UserList

internal class OpenUserListAction(private val app: AppState, private val list: UserList): () -> Unit {
    override fun invoke() = app.nav.push(Screen.UserList(list.id))
}
