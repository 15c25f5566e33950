/*
 * User-creation payload: email and password are required, a missing first_name becomes null, and a
 * missing is_admin becomes false.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserCreate(
    val email: String,
    @SerialName("first_name") val firstName: String? = null,
    val password: String,
    @SerialName("is_admin") val isAdmin: Boolean = false,
)
