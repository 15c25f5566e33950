/*
 * Turns a per-item key function into a lookup by list index into items.
 */
package de.beltevia.media.ui

@Suppress("NOTHING_TO_INLINE")
class LibrariesItemKey<T>(private val key: (item: T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
