package de.beltevia.media.ui

// Default per-item lambda for the cast list: always yields null.
internal object DetailScaffoldItemNoKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override fun invoke(item: Any?): Any? {
      return null
    }
}
