/*
 * Renders the user list at an index as an entry showing its name and item count.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.UserList

class UserListItem(
    private val items: List<UserList>,
    private val app: AppState,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        val list = items[index]
        // The click action is remembered per app and list, so it is kept across recompositions.
        ListEntry(
            label = list.name,
            subtitle = "${list.itemCount} Titel",
            onClick = remember(app, list) { OpenUserListAction(app, list) },
        )
    }
}
