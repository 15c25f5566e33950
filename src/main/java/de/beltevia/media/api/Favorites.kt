/*
 * Serializable favorite lists of videos, people and studios; any list missing from the input
 * decodes as empty.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class Favorites(
    val videos: List<FavoriteVideo> = emptyList(),
    val people: List<FavoriteName> = emptyList(),
    val studios: List<FavoriteName> = emptyList(),
)
