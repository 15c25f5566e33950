/*
 * Holds one video's metadata as a serializable data class, mapping snake_case keys to Kotlin
 * properties through @SerialName. Only id and title are required; every other property has a
 * default, so kotlinx.serialization fills it in whenever that key is absent from the input.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the media_type key is absent, mediaType falls back to "movie". The series and episode
 * fields are nullable, so an entry without them still decodes. The marker properties are stored as
 * nullable Doubles like durationSeconds, and credits has a start value only, with no matching end.
 */
@Serializable
data class Video(
    val id: String,
    val title: String,
    @SerialName("original_title") val originalTitle: String? = null,
    val description: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    val cast: List<CastMember>? = null,
    val genres: List<String> = emptyList(),
    val studios: List<String> = emptyList(),
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    val watched: Boolean = false,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("next_episode_id") val nextEpisodeId: String? = null,
    @SerialName("prev_episode_id") val prevEpisodeId: String? = null,
    @SerialName("resolution_label") val resolutionLabel: String? = null,
    @SerialName("audio_label") val audioLabel: String? = null,
    val aired: String? = null,
    // Intro, credits, recap and preview marker positions
    @SerialName("intro_start") val introStart: Double? = null,
    @SerialName("intro_end") val introEnd: Double? = null,
    @SerialName("credits_start") val creditsStart: Double? = null,
    @SerialName("recap_start") val recapStart: Double? = null,
    @SerialName("recap_end") val recapEnd: Double? = null,
    @SerialName("preview_start") val previewStart: Double? = null,
    @SerialName("preview_end") val previewEnd: Double? = null,
)
