/*
 * Pairs Telegram settings for new and available events; missing blocks decode to TelegramEvent
 * defaults.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class TelegramConfig(
    val new: TelegramEvent = TelegramEvent(),
    val available: TelegramEvent = TelegramEvent(),
)
