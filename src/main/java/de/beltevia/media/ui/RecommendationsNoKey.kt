package de.beltevia.media.ui

// Default content type: none for every item.
object RecommendationsNoKey : (Any?) -> Any? {
    /**
     * The item is never read, so one shared stateless object serves every list.
     */
    override fun invoke(item: Any?): Nothing? = null
}
