package de.beltevia.media.ui

/**
 * Yields null for every item.
 */
private object NullItemKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item maps to the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
