/*
 * Maps an index to the content type of the library at that position.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.Library

class LibrariesContentType(private val contentType: (Library) -> Any?, private val items: List<Library>) :
    ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
