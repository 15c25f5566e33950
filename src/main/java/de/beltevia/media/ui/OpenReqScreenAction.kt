/*
 * Click handler object: invoking it pushes the screen that reqScreen builds for the held item onto
 * app navigation.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ReqItem

class OpenReqScreenAction(
    private val app: AppState,
    private val r: ReqItem,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(reqScreen(r))
    }
}
