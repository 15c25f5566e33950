/*
 * A key function that ignores its argument and always returns null.
 */
package de.beltevia.media.ui

object AdminMetadataNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
