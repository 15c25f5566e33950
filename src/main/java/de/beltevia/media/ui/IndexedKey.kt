/*
 * Turns a per-item key function into a lookup by list index.
 */
package de.beltevia.media.ui

private fun <T : Any> IndexedKey(
    items: List<T>,
    key: (T) -> Any?,
) = { index: Int -> key(items[index]) }
