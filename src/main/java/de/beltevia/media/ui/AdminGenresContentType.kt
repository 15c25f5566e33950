/*
 * Maps every genre list item to a null content type, so all items share one type.
 */
package de.beltevia.media.ui

internal object AdminGenresContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
