package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * App-Name, API-Version und Liste optionaler Features.
 */
@Serializable
data class AppInfo(
    val name: String,
    @SerialName("api_version") val apiVersion: Int,
    val features: List<String> = emptyList(),
)
