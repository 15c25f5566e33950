package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode as 0 or null instead of failing.
 */
@Serializable
data class AdminUserStats(
    val watched: Int = 0,
    // Holt Serial-Name aus JSON ("in_progress"), statt sie manuell zu mappen.
    // Ohne diese Annotation würde `inProgress` von kotlinx.serialization nicht
    // befüllt werden.
    @SerialName("in_progress")
    val inProgress: Int = 0,
    val favorites: Int = 0,
    val lists: Int = 0,
    val votes: Int = 0,
    val wishes: Int = 0,
    @SerialName("last_activity")
    val lastActivity: String? = null,
)
