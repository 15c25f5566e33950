/*
 * Carries one GPU's name and readings for kotlinx.serialization; memory fields map to snake_case
 * JSON keys.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys that are absent take the defaults below.
 */
@Serializable
data class Gpu(
    val name: String = "",
    val util: Int? = null,
    val encoder: Int? = null,
    val decoder: Int? = null,
    @SerialName("memory_used") val memoryUsed: Int? = null,
    @SerialName("memory_total") val memoryTotal: Int? = null,
    val temperature: Int? = null,
)
