package de.beltevia.media.ui

/** Content-Type-Lambda: liefert für jedes Element null. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every element shares one null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
