/*
 * Serializable record of a target type with optional video and series ids, each defaulting to
 * null.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteCreate(
    @SerialName("target_type") val targetType: String,
    @SerialName("video_id") val videoId: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
)
