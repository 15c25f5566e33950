/*
 * Turns a per-group key function into a per-index one by reading items[index].
 */
package de.beltevia.media.ui

internal class ManageRequestsKeyAt(
    val key: (WishGroup) -> Any,
    val items: List<WishGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
