/*
 * Stores this entry in the shared removeItem state when invoked, replacing any entry already held
 * there.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.api.ListVideo

internal class UserListRemoveItem(
    private val video: ListVideo,
    private val removeItem: MutableState<ListVideo?>,
) : () -> Unit {
    override fun invoke() {
        removeItem.value = video
    }
}
