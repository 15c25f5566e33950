package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Treffer der Identifizieren-Suche; id ist die TMDB- (Film) bzw. TVDB-ID (Serie).
 */
@Serializable
data class Candidate(
    val id: Int,
    val title: String,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    val overview: String? = null,
)
