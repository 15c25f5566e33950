/*
 * Serializable Telegram settings; each field has a default, so input lacking any key still
 * decodes.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class TelegramSettings(
    val config: TelegramConfig = TelegramConfig(),
    val defaults: Map<String, String> = emptyMap(),
    val placeholders: Map<String, String> = emptyMap(),
    val configured: Boolean = false,
)
