/*
 * Key function that ignores its argument and always returns null, whatever item it gets.
 */
package de.beltevia.media.ui

object PersonGridNullKey : (Any?) -> Any? {
    override fun invoke(i: Any?): Any? = null
}
