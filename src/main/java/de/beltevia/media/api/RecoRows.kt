/*
 * Holds movie and series RecoRow lists; absent keys decode as empty lists.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class RecoRows(
    val movie: List<RecoRow> = emptyList(),
    val series: List<RecoRow> = emptyList(),
)
