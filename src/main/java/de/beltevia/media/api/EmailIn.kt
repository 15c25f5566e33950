package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Nur eine E-Mail-Adresse (Passwort vergessen).
 */
@Serializable
data class EmailIn(
    val email: String,
)
