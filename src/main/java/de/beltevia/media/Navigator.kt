package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A tab-aware navigator with one back stack per tab. Back on a non-Home
 * tab returns to Home first.
 */
class Navigator {
    /**
     * Ids only increase, so no two entries of one navigator share an id.
     */
    private var nextId = 0L
    private val stacks = mutableMapOf<Screen, SnapshotStateList<NavEntry>>()
    var activeTab by mutableStateOf<Screen>(Screen.Home)
        private set

    /** Fired whenever an entry leaves a stack (popped, replaced or reset). */
    var onRemove: (Long) -> Unit = {}

    /**
     * A stack is created on first use with its tab as root, so it is never empty.
     */
    private fun stackOf(tab: Screen) = stacks.getOrPut(tab) { mutableStateListOf(NavEntry(tab, nextId++)) }

    val entries: List<NavEntry> get() = stackOf(activeTab)
    /**
     * last() cannot throw because every stack holds at least its root.
     */
    val currentEntry: NavEntry get() = stackOf(activeTab).last()
    val current: Screen get() = currentEntry.screen
    val depth: Int get() = stackOf(activeTab).size

    fun push(s: Screen) { stackOf(activeTab).add(NavEntry(s, nextId++)) }

    /** A different tab switches the view only and keeps its stack; a tap on
     *  the current tab pops it back to its root. */
    fun tab(s: Screen) {
        if (s == activeTab) {
            val list = stackOf(s)
            // Stops at the root, which is never removed here.
            while (list.size > 1) onRemove(list.removeAt(list.lastIndex).id)
        } else {
            activeTab = s
            stackOf(s)
        }
    }

    /** Clears all stacks and returns to the Home tab. */
    fun reset() {
        // Every entry, roots included, is reported before the stacks go; new roots get fresh ids.
        stacks.values.flatten().forEach { onRemove(it.id) }
        stacks.clear()
        activeTab = Screen.Home
    }
    fun replace(s: Screen) {
        val list = stackOf(activeTab)
        // On a one-entry stack this swaps the root itself.
        onRemove(list.removeAt(list.lastIndex).id)
        list.add(NavEntry(s, nextId++))
    }
    fun back(): Boolean {
        val list = stackOf(activeTab)
        when {
            list.size > 1 -> onRemove(list.removeAt(list.lastIndex).id)
            // A non-Home tab at its root switches to Home but keeps that tab's stack.
            activeTab != Screen.Home -> activeTab = Screen.Home
            else -> return false
        }
        return true
    }
}
