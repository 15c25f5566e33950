package de.beltevia.media.ui

import de.beltevia.media.api.PersonEpisode

/**
 * Maps a grid index to the episode's content type. The index must lie within items.
 */
class PersonGridContentType(
    private val contentType: (PersonEpisode) -> Any?,
    private val items: List<PersonEpisode>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
