package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Erster Code beim Einrichten der Zwei-Faktor-Anmeldung.
 */
@Serializable
data class TotpSetupRequest(
    @SerialName("setup_token") val setupToken: String,
    val email: String,
    val password: String,
    val code: String,
)
