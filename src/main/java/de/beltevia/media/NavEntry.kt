package de.beltevia.media

/**
 * One entry of a per-tab back stack, with a cache for screen state.
 */
class NavEntry(val screen: Screen, val id: Long) {
    /**
     * Dropped with its entry; id lets onRemove identify what left.
     */
    val cache: MutableMap<String, Any> = mutableMapOf()
}
