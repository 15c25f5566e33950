package de.beltevia.media.ui

/**
 * Describes the item the menu acts on. A null watched or isFavorite hides the matching entry. The
 * code compares kind with "movie", "series", "episode" and "season". Any other kind gets a detail
 * entry only when both seriesId and seasonNumber are set. The rating entries also need a movie or
 * series kind, so rateable alone does not show them.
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
    /** Bewertung anbieten — wird nur bei Serien & Filmen angezeigt. */
    val rateable: Boolean = false,
)
