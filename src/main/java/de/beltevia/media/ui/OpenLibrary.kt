/*
 * A click handler that pushes a Library screen, carrying the library's id and name, onto app.nav.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Library

private class OpenLibrary(
    private val app: AppState,
    private val lib: Library,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(Screen.Library(lib.id, lib.name))
    }
}
