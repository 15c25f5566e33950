/*
 * Serializable id and title pair; decoding fails without both fields.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable data class RandomPick(val id: String, val title: String)
