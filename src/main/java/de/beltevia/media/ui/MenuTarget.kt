package de.beltevia.media.ui

/**
 * Nullable fields default to null, leaving them unset; rateable defaults to false.
 */
data class MenuTarget(
    val kind: String,
    val id: String,
    val title: String,
    val seriesId: String? = null,
    val seriesTitle: String? = null,
    val seasonNumber: Int? = null,
    val isFavorite: Boolean? = null,
    val watched: Boolean? = null,
    val rateable: Boolean = false,
)
