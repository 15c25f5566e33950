/*
 * Holds one transcode session's state as a kotlinx-serializable record; only sid lacks a default,
 * so input missing any other field still decodes.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * lastAccess is read and written under the serialized name last_access.
 */
@Serializable
data class TranscodeView(
    val sid: String,
    val video: String = "",
    val audio: String = "",
    val pipeline: String = "",
    val quality: String? = null,
    val speed: Double? = null,
    val fps: Double? = null,
    val finished: Boolean = false,
    val ahead: Double? = null,
    val throttled: Boolean = false,
    @SerialName("last_access") val lastAccess: Double = 0.0,
    val title: String? = null,
    val email: String? = null,
)
