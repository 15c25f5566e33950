package de.beltevia.media.ui

import de.beltevia.media.api.ListVideo

/**
 * Maps a grid index to the key of items[index], using the given lambda.
 */
internal class UserListItemKey(
    private val key: (ListVideo) -> Any,
    private val items: List<ListVideo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
