/*
 * Pairs an optional folder with file strings; both fields may be absent when decoding.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class DeletePreview(
    val folder: String? = null,
    val files: List<String> = emptyList(),
)
