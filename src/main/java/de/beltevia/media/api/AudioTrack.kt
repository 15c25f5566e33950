package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Eine Tonspur der Wiedergabe.
 */
@Serializable
data class AudioTrack(
    val index: Int,
    val language: String? = null,
    val title: String? = null,
    val codec: String? = null,
    val channels: Int? = null,
)
