/*
 * Key function that ignores its argument and always returns null.
 */
package de.beltevia.media.ui

private object NoItemKey : (Any?) -> Any?{
    override fun invoke(item: Any?): Any? {
        return null
    }
}
