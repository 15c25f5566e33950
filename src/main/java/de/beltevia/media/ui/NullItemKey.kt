package de.beltevia.media.ui

/**
 * Liefert für jeden Eintrag `null`.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument; every entry gets a null key.
     * Ignores the item, so every element gets the same null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
