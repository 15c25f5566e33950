package de.beltevia.media.ui

// Watched/total count for a series.
data class SeriesCounts(val watched: Int, val total: Int, val seriesId: String? = null)
