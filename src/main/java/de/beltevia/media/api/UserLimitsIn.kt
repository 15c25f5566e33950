/*
 * Movie and series limits; both keys are required by default, and each may be null.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class UserLimitsIn(
    val movie: Int?,
    val series: Int?,
)
