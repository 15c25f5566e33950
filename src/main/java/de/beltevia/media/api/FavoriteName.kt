/*
 * Serializable pairing of an id and a name; both strings are required when decoding.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable data class FavoriteName(val id: String, val name: String)
