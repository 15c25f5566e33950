/*
 * Serializable target type and name under keys target_type and name, both required without
 * defaults.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteNameIn(
    @SerialName("target_type") val targetType: String,
    val name: String,
)
