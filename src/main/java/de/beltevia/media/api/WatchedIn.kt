/*
 * Serializable body holding a single boolean watched flag, sent or received as one field.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class WatchedIn(val watched: Boolean)
