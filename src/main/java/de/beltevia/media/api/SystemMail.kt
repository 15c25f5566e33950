/*
 * Serializable mail record with required subject and text; recipient ids are read and written
 * under the key user_ids and may be omitted.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SystemMail(
    @SerialName("user_ids") val userIds: List<String>? = null,
    val subject: String,
    val text: String,
)
