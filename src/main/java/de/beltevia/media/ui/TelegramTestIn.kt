/*
 * Carries an event name and template string, serializable with kotlinx.serialization.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable internal data class TelegramTestIn(val event: String, val template: String)
