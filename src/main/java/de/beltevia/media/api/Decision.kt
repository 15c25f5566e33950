/*
 * Holds an action string and an optional note, which stays null when omitted.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class Decision(
    val action: String,
    val note: String? = null,
)
