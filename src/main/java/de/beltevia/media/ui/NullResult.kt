package de.beltevia.media.ui

/** Default `contentType = { null }` of the seasons `items` call. */
private object NullResult : (Any?) -> Nothing? {
    /**
     * Returning null gives every season item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
