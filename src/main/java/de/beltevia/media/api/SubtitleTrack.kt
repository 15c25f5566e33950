/*
 * Serializable subtitle track record where only id and kind are required; omitted optional fields
 * decode as null or false.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleTrack(
    val id: String,
    val kind: String,
    val format: String? = null,
    val language: String? = null,
    val title: String? = null,
    val forced: Boolean = false,
    val external: Boolean = false,
)
