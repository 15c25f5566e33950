/*
 * Serializable keyed, titled row of CatalogItem entries; absent items decode as empty.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class RecoRow(
    val key: String,
    val title: String,
    val items: List<CatalogItem> = emptyList(),
)
