/*
 * Serializable pair of image type and url; both are required, and imageType is read from and
 * written to the JSON key image_type.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class ImageSelect(@SerialName("image_type") val imageType: String, val url: String)
