package de.beltevia.media.ui

/**
 * Liefert wie [NullItemKey] für jeden Eintrag `null`.
 */
object NullItemKeyAlt : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and returns null for every entry.
     */
    override fun invoke(item: Any?): Nothing? = null
}
