package de.beltevia.media.ui

import de.beltevia.media.api.Library

class LibrariesItemKey(private val key: (Library) -> Any, private val items: List<Library>) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        // Maps a list position to the caller's key for that library.
        return key(items[index])
    }
}
