/*
 * Serializable command; id and action decode as empty strings when absent, message as null.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class PlayCommand(
    val id: String = "",
    val action: String = "",
    val message: String? = null,
)
