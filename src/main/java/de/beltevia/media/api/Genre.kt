/*
 * Serializable genre with an id and name, both required when decoding.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class Genre(val id: String, val name: String)
