/*
 * Carries one play id, serialized under the JSON key play_id.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayEnd(@SerialName("play_id") val playId: String)
