package de.beltevia.media.player

object TrackDefaultKey : (Any?) -> Any? {
    /**
     * Maps every item, including null, to a null key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
