/*
 * Click handler that marks one genre as pending deletion by storing it in the shared delete state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.Genre

internal class AdminGenresSelectDelete(
    private val genre: Genre,
    private val delete: MutableState<Genre?>,
) : Function0<Unit> {
    override operator fun invoke() {
        delete.value = genre
    }
}
