/*
 * A no-argument callback that pushes the given library's screen, keyed by its id and name, onto
 * app navigation.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Library

internal class OpenLibraryAction(private val app: AppState, private val lib: Library): () -> Unit {
  override fun invoke() = app.nav.push(Screen.Library(lib.id, lib.name))
}
