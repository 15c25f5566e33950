package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Per-event Telegram configuration block. */
@Serializable
data class TelegramEvent(
    val enabled: Boolean = false,
    val template: String = "",
)
