/*
 * Serializable patch holding one required flag, named future_seasons when serialized.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishPatch(
    @SerialName("future_seasons") val futureSeasons: Boolean,
)
