/*
 * Holds user preference values read from serialized input, where any field may be left out.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted keys decode to null; theme uses its property name as its key.
 */
@Serializable
data class PreferencesIn(
    @SerialName("random_skip_watched") val randomSkipWatched: Boolean? = null,
    @SerialName("skip_intro_auto") val skipIntroAuto: Boolean? = null,
    @SerialName("library_order") val libraryOrder: List<String>? = null,
    val theme: String? = null,
)
