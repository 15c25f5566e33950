/*
 * Holds a status string, plus a mine flag that defaults to false.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class ReqState(
    val status: String,
    val mine: Boolean = false,
)
