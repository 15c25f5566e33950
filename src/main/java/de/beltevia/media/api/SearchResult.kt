/*
 * Search response grouping catalog items, episodes and people names.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as empty lists through the defaults.
 */
@Serializable
data class SearchResult(
    val items: List<CatalogItem> = emptyList(),
    val episodes: List<SearchEpisode> = emptyList(),
    val people: List<String> = emptyList(),
)
