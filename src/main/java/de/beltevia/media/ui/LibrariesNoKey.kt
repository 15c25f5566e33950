/*
 * Key function that ignores its argument and always returns null.
 */
package de.beltevia.media.ui

object LibrariesNoKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
