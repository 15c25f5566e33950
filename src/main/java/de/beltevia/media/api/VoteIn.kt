/*
 * Serializable vote payload; all three keys have no default and must be present, though vote may
 * be null.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class VoteIn(
    val kind: String,
    val id: String,
    val vote: Int?,
)
