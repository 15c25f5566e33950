/*
 * Serializable holder of a remaining count, zero by default, and an optional created value.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class RecoveryStatus(
    val remaining: Int = 0,
    val created: Long? = null,
)
