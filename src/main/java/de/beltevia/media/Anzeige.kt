/*
 * Copies each line from the channel into status, pausing step ms before the first line and after
 * every line, until the channel closes.
 */
package de.beltevia.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

internal suspend fun anzeige(step: Long, zeilen: Channel<String>, status: MutableState<String>
) {
    delay(step)
    for (txt in zeilen) {
        status.value = txt
        delay(step)
    }
}
