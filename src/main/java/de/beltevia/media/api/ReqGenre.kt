/*
 * Serializable genre of integer id and name, both required when decoding.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class ReqGenre(val id: Int, val name: String)
