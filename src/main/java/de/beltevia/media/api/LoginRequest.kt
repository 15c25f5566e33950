/*
 * Serializable login body holding credentials, where code, client and method are optional and fall
 * back to defaults.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val code: String? = null,
    val client: String = "app",
    val method: String = "totp"
)
