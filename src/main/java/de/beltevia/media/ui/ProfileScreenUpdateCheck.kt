/*
 * Shows a searching message, waits for app.checkUpdate, then reports either that the app is up to
 * date or the version found.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.AppRelease

suspend fun checkForUpdate(app:AppState, updateText:MutableState<String?>, found:MutableState<AppRelease?>) {
    updateText.value = "Suche …"
    val rel = app.checkUpdate()
    updateText.value = if(rel==null) "Die App ist aktuell." else "Version "+rel.versionName+" verfügbar."
    // found gets null when there is no update.
    found.value = rel
}
