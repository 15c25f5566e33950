/*
 * Holds a user account record and its settings, read from snake_case JSON keys through
 * kotlinx.serialization.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id and email; any other missing key takes its default, so
 * randomSkipWatched becomes true and every other field false or null.
 */
@Serializable
data class Me(
    val id: String,
    val email: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("password_change_deadline") val passwordChangeDeadline: String? = null,
    @SerialName("random_skip_watched") val randomSkipWatched: Boolean = true,
    @SerialName("skip_intro_auto") val skipIntroAuto: Boolean = false,
    @SerialName("library_order") val libraryOrder: List<String>? = null,
    val theme: String? = null,
    @SerialName("has_switch_pin") val hasSwitchPin: Boolean = false,
)
