/*
 * Row of segment bounds held as strings, where intro and credits bounds are required and recap and
 * preview bounds default to empty.
 */
package de.beltevia.media.ui

internal data class SegmentRow(
    val introStart: String,
    val introEnd: String,
    val creditsStart: String,
    val recapStart: String = "",
    val recapEnd: String = "",
    val previewStart: String = "",
    val previewEnd: String = "",
)
