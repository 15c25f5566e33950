/*
 * Applies the chosen track id for the open sheet through the controller, then closes the sheet.
 */
package de.beltevia.media.player

import de.beltevia.media.PlayerSnapshot

class TrackSelectAction(
    private val which: Sheet,
    private val ctl: PlayerController,
    private val id: String?,
    private val s: PlayerSnapshot,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        when (which) {
            // Audio ids must be numeric strings, and a null or non-numeric id throws here.
            Sheet.AUDIO -> ctl.changeAudio(id!!.toInt(), s)
            Sheet.SUBTITLE -> ctl.changeSubtitle(id, s)
            Sheet.QUALITY -> ctl.changeQuality(id!!, s)
        }
        onClose()
    }
}
