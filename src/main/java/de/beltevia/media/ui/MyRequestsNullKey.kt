/*
 * Item key function that returns null for every item passed in.
 */
package de.beltevia.media.ui

internal object MyRequestsNullKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
