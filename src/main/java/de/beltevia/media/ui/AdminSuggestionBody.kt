/*
 * Serializable body holding a status, an admin reply text and a notify flag.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with kotlinx.serialization; adminReply uses the key admin_reply.
 */
@Serializable
data class AdminSuggestionBody(
    val status: String,
    @SerialName("admin_reply") val adminReply: String,
    val notify: Boolean
)
