/*
 * Serializable bundle of a key, a MailTplText template and a MailLayout.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class MailPreviewIn(
    val key: String,
    val template: MailTplText,
    val layout: MailLayout,
)
