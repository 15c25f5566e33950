package de.beltevia.media.ui

// Default content type: none for every item.
object SearchSeriesNoKey : (Any?) -> Any? {
    /**
     * The item is never read, so one shared stateless object serves every grid.
     */
    override fun invoke(item: Any?): Nothing? = null
}
