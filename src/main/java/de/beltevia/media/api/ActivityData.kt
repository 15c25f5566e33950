/*
 * Serializable snapshot of server info, current and recent sessions, and orphan transcodes; keys
 * missing from input decode to defaults.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivityData(
    val server: ServerInfo = ServerInfo(),
    val sessions: List<PlaySession> = emptyList(),
    @SerialName("orphan_transcodes") val orphanTranscodes: List<TranscodeView> = emptyList(),
    val recent: List<PlaySession> = emptyList(),
)
