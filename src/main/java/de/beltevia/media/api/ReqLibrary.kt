package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** A library reference, optionally marked as partial. */
@Serializable
data class ReqLibrary(
    val id: String,
    val partial: Boolean = false
)
