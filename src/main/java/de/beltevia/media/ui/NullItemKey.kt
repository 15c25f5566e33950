package de.beltevia.media.ui

/**
 * Liefert für jeden Eintrag `null`.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument; every entry gets a null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
