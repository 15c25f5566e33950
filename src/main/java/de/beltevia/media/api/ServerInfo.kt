/*
 * Holds server load, hardware and streaming counts decoded with kotlinx.serialization; absent keys
 * fall back to the declared zero, empty or null defaults.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only maxTranscodes takes a differently named JSON key, "max_transcodes"; the other properties
 * use their own names as keys.
 */
@Serializable
data class ServerInfo(
    val load: List<Double> = emptyList(),
    val cpus: Int = 0,
    val memory: MemoryInfo = MemoryInfo(),
    val gpu: Gpu? = null,
    val transcodes: Int = 0,
    val streams: Int = 0,
    val bandwidth: Long = 0,
    @SerialName("max_transcodes") val maxTranscodes: Int = 0,
)
