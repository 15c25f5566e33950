/*
 * Adds one to an integer Compose state on each invocation.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

class IncrementTick(
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        tick.value = tick.value + 1
    }
}
