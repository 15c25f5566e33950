/*
 * Singleton function that returns null for any item, null included.
 */
package de.beltevia.media.ui

object NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
