/*
 * Returns a null key for any item, whatever it is.
 */
package de.beltevia.media.ui

object SectionRowNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
