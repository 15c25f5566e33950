/*
 * Carries a command for kotlinx.serialization: action must be present, while message may be
 * omitted.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandIn(
    val action: String,
    val message: String? = null
)
