/*
 * Key selector that returns null for any item it is given.
 */
package de.beltevia.media.player

object TrackDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
