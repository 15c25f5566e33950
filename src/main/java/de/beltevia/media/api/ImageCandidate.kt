/*
 * Serializable image option in which only url must be present when decoding, since every other
 * field has a default.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable data class ImageCandidate(val source: String = "", val url: String, val thumb: String? = null, val language: String? = null)
