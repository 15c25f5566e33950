package de.beltevia.media.ui

/**
 * Yields null for every item, so no item gets an explicit key.
 */
private fun <T : Any> DefaultItemKey() = { item: T -> null }

/**
 * This fits any (Any?) -> Any? parameter, and every item, null included, maps to null.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    /** Default provider that returns null for every item.*/
    override fun invoke(item: Any?): Nothing? = null
}
