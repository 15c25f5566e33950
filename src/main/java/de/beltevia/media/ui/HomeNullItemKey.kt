/*
 * A key function that maps every item to null, whatever its value.
 */
package de.beltevia.media.ui

internal object HomeNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
