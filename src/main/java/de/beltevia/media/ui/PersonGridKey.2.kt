package de.beltevia.media.ui

import de.beltevia.media.api.PersonEpisode

/**
 * Maps a grid index to the episode's key. Keys must be unique within items.
 */
class PersonGridKey(
    private val key: (PersonEpisode) -> Any,
    private val items: List<PersonEpisode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
