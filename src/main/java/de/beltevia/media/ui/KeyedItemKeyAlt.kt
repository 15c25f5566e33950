/*
 * Maps a list index to its item's key by calling key.
 */
package de.beltevia.media.ui

class KeyedItemKeyAlt<T>(private val key: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
