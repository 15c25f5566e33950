/*
 * Bundles a MailLayout with a string-keyed map of MailTplText values for kotlinx serialization.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class MailSave(
    val layout:    MailLayout,
    val templates: Map<String, MailTplText>,
)
