package de.beltevia.media.ui

/** Liefert für jedes Element null. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every element gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
