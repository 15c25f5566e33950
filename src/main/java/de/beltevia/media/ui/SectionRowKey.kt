/*
 * Maps an index to the key computed from that list item.
 */
package de.beltevia.media.ui

class SectionRowKey<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
