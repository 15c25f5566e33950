/*
 * Stores this slot in slotToUpload before calling picker, so the slot is already set when picker
 * runs.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

private class AdminBrandingUploadClick(
    private val slot: String,
    private val picker: () -> Unit,
    private val slotToUpload: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        slotToUpload.value = slot
        picker()
    }
}
