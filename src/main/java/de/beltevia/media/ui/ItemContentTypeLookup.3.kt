package de.beltevia.media.ui

class ItemContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    /**
     * Looks up by position in the captured items, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
