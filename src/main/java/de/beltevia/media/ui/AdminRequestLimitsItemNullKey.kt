/*
 * A per-item function that returns null for every item it gets.
 */
package de.beltevia.media.ui

object AdminRequestLimitsItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
