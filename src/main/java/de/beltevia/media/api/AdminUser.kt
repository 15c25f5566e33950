/*
 * Holds one user account record for kotlinx.serialization, mapping the JSON's snake_case keys to
 * Kotlin properties through @SerialName, while unannotated fields keep their own names.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and email lack defaults, so a JSON object missing any other key still decodes. Missing
 * nullable fields become null, and missing flags fall back to their declared values, for example
 * isActive to true and isAdmin to false.
 */
@Serializable
data class AdminUser(
    val id: String,
    val email: String,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("library_ids") val libraryIds: List<String> = emptyList(),
    @SerialName("totp_configured") val totpConfigured: Boolean = false,
    @SerialName("password_change_deadline") val passwordChangeDeadline: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val theme: String? = null,
    @SerialName("skip_intro_auto") val skipIntroAuto: Boolean = false,
    @SerialName("random_skip_watched") val randomSkipWatched: Boolean = true,
    @SerialName("wish_movie_limit") val wishMovieLimit: Int? = null,
    @SerialName("wish_series_limit") val wishSeriesLimit: Int? = null,
    @SerialName("has_switch_pin") val hasSwitchPin: Boolean = false,
)
