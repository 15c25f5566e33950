/*
 * Serializable request body carrying one recovery code, which must be present to decode.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class RecoveryCreate(val code: String)
