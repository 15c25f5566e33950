/*
 * Serializable payload carrying a user id, an optional PIN and a refresh token under snake_case
 * serialized names.
 */
package de.beltevia.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SwitchCheckIn(
    @SerialName("user_id") val userId: String,
    val pin: String? = null,
    @SerialName("refresh_token") val refreshToken: String,
)
