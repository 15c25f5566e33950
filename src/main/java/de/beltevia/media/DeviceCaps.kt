package de.beltevia.media

/**
 * What this device can decode.
 */
data class DeviceCaps(
    val videoCodecs: Set<String>,
    val audioCodecs: Set<String>,
    val containers: Set<String>,
    /** 10-bit decode support. */
    val tenBit: Boolean,
)
