package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Nutzer: id, E-Mail und Aktiv-Flag (fehlt es, gilt der Nutzer als aktiv). */
@Serializable
data class RequestForUser(
    val id: String,
    val email: String,
    @SerialName("is_active") val isActive: Boolean = true,
)
