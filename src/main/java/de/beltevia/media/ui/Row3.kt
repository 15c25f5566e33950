package de.beltevia.media.ui

/**
 * Only intro and credits must be given; recap and preview are optional.
 */
internal data class Row3(
    val introStart: String,
    val introEnd: String,
    val creditsStart: String,
    val recapStart: String = "",
    val recapEnd: String = "",
    val previewStart: String = "",
    val previewEnd: String = "",
)
