/*
 * Maps a list index to its item's key using the key function.
 */
package de.beltevia.media.ui

class AdminMetadataItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
