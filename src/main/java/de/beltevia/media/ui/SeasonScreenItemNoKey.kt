package de.beltevia.media.ui

// Default per-item lambda for the episode list: always yields null.
internal object SeasonScreenItemNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every episode maps to the same null.
     */
    override fun invoke(item: Any?): Any? {
      return null
    }
}
