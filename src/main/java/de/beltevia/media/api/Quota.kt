/*
 * Serializable quota in which every field has a default, so JSON missing those keys decodes to
 * unlimited false and days 7.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class Quota(
    val unlimited: Boolean = false,
    val days: Int = 7,
    val movie: QuotaPart = QuotaPart(),
    val series: QuotaPart = QuotaPart(),
)
