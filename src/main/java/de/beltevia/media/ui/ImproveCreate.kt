/*
 * Serializable payload where improvements is required, while video_id, series_id and note default
 * to null if absent.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class ImproveCreate(
    val video_id: String? = null,
    val series_id: String? = null,
    val improvements: List<String>,
    val note: String? = null
)
