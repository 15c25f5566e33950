/*
 * Decoded heartbeat reply; the command or transcode part may be absent and then stays null.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val command: AdminCommand? = null,
    val transcode: TranscodeState? = null,
)
