/*
 * Serializable result with a with_poster flag, decoded as false when absent.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable internal data class TelegramTestOut(val with_poster: Boolean = false)
