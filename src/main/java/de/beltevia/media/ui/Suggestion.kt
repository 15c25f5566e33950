/*
 * Holds one suggestion record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * such as area_label onto Kotlin properties.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input and become null, false or zero; every other
 * field, including createdAt as a plain string, must be present or decoding fails.
 */
@Serializable
data class Suggestion(
    val id: String,
    val area: String,
    @SerialName("area_label") val areaLabel: String,
    val title: String,
    val description: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    @SerialName("admin_reply") val adminReply: String? = null,
    val author: String,
    @SerialName("author_email") val authorEmail: String? = null,
    val mine: Boolean = false,
    val votes: Int = 0,
    val voted: Boolean = false,
    @SerialName("image_url") val imageUrl: String? = null,
    val editable: Boolean = false,
    @SerialName("created_at") val createdAt: String,
)
