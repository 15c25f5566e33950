/*
 * Serializable cancel request carrying one flag, stored under the serialized key clear_queue.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelIn(
    @SerialName("clear_queue") val clearQueue: Boolean,
)
