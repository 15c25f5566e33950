package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eine Anfrage (Wunsch) für einen Titel oder eine Verbesserung.
 */
@Serializable
data class Wish(
    val id: String,
    val status: String = "pending",
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("tmdb_id") val tmdbId: Int? = null,
    val title: String = "",
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    val seasons: List<Int>? = null,
    @SerialName("future_seasons") val futureSeasons: Boolean = false,
    val improvements: List<String>? = null,
    val note: String? = null,
    @SerialName("video_id") val videoId: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("auto_created") val autoCreated: Boolean = false,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("user_name") val userName: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("decision_note") val decisionNote: String? = null,
)
