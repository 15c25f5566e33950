/*
 * Serializable quality option pairing a string id with a string label.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class QualityOption(val id: String, val label: String)
