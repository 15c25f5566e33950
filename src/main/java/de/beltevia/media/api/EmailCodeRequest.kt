/*
 * Carries an email and a password, both required, as one serializable request body.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeRequest(
    val email: String,
    val password: String,
)
