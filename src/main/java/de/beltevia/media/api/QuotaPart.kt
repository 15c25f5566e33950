/*
 * Holds quota usage decoded with kotlinx.serialization; a missing used decodes as 0, and a missing
 * limit or next_free_at decodes as null.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotaPart(
    val used: Int = 0,
    val limit: Int? = null,
    @SerialName("next_free_at") val nextFreeAt: String? = null,
)
