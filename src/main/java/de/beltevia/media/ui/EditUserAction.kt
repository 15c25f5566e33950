/*
 * Returns a callback that stores the given user in the shared edit state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.AdminUser

private fun EditUserAction(
    user: AdminUser,
    edit: MutableState<AdminUser?>,
): () -> Unit = { edit.value = user }
