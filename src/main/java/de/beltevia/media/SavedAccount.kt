/*
 * Serializable record of a stored account, where missing optional fields decode to null or false.
 */
package de.beltevia.media

import kotlinx.serialization.Serializable

@Serializable
data class SavedAccount(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val theme: String? = null,
    val hasPin: Boolean = false,
    val refreshToken: String,
)
