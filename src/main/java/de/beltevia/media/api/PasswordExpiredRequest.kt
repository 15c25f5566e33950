package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// === Auth ===================================================================

@Serializable
data class PasswordExpiredRequest(
    @SerialName("change_token") val changeToken: String,
    @SerialName("new_password") val newPassword: String,
)
