package de.beltevia.media.ui

/**
 * Always returns null, so every item shares a single content type.
 */
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
