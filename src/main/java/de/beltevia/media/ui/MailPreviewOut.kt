/*
 * Serializable result carrying subject and text strings, both defaulting when absent.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class MailPreviewOut(
    val subject: String = "",
    val text: String = "",
)
