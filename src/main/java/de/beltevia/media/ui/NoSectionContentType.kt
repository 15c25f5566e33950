package de.beltevia.media.ui

// Default content type for section items: none.
object NoSectionContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
