/*
 * Serializable password-change body of three required strings; both password fields use snake_case
 * keys, while code keeps its name.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class PasswordChange(
    @SerialName("current_password") val currentPassword: String,
    val code: String,
    @SerialName("new_password") val newPassword: String,
)
