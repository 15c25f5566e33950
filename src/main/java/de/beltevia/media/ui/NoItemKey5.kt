/*
 * A function object that ignores its argument and returns null for every item.
 */
package de.beltevia.media.ui

internal object NoItemKey5 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
