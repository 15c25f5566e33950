/*
 * Serializable reply holding one sent flag, which is false when absent.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class SentResponse(val sent: Boolean = false)
