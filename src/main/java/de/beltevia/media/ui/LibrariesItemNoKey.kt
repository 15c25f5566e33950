package de.beltevia.media.ui

/**
 * A single shared instance serves every list that needs no content type.
 */
@Suppress("NOTHING_TO_INLINE")
object LibrariesItemNoKey: (Any?) -> Nothing? {
    // Default content type: no item has one
    override fun invoke(item: Any?): Nothing? = null
}
