/*
 * Maps every activity list item to a null content type.
 */
package de.beltevia.media.ui

internal object AdminActivityContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
