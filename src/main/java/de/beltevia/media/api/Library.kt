/*
 * Serializable library entry; its media type uses the JSON key media_type and is movie when that
 * key is missing.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class Library(val id: String, val name: String, @SerialName("media_type") val mediaType: String = "movie")
