/*
 * Turns a key function that takes an item into one that takes an index, by reading the item at
 * that index from items.
 */
package de.beltevia.media.ui

class PersonGridKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
