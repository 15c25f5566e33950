/*
 * Decodes a mail-sending outcome; absent fields default to zero sent and no failures.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SystemMailResult(
    val sent: Int = 0,
    val failed: List<JsonElement> = emptyList(),
)
