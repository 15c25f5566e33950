/*
 * Serializable command with id and action; an omitted message decodes to null.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminCommand(
    val id: String,
    val action: String,
    val message: String? = null,
)
