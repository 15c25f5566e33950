/*
 * Holds subject, text and button strings; their defaults let serialized input omit any of them.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class MailTplText(
    val subject: String = "",
    val text: String = "",
    val button: String = "",
)
