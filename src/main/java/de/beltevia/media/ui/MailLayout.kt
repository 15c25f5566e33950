/*
 * Serializable layout holding header, footer, accent and logo strings, each with a default.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class MailLayout(
    val header: String = "",
    val footer: String = "",
    val accent: String = "",
    val logo: String = "an",
)
