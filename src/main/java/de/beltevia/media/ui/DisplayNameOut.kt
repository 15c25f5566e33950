/*
 * Holds an optional display name serialized under the JSON key display_name.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The null default lets JSON without display_name still decode.
 */
@Serializable data class DisplayNameOut(@SerialName("display_name") val displayName: String? = null)
