/*
 * Serializable body with one required name; decoding fails when it is missing.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable data class NameIn(val name: String)
