/*
 * Click handler that, when invoked, stores its user in the shared mutable edit state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.api.WishUser

internal class EditUserClick(private val user: WishUser, private val editUser: MutableState<WishUser?>) : () -> Unit {
    override fun invoke() {
        // Replaces whatever user the state held before.
        editUser.value = user
    }
}
