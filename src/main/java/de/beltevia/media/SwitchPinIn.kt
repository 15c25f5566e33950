package de.beltevia.media

import kotlinx.serialization.Serializable

/**
 * Eigene Wechsel-PIN setzen (vier Ziffern) oder mit null entfernen.
 */
@Serializable
data class SwitchPinIn(
    val pin: String? = null,
)
