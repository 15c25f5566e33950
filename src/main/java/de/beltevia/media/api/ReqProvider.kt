package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A provider with an optional logo URL. */
@Serializable
data class ReqProvider(
    val id: Int,
    val name: String,
    @SerialName("logo_url") val logoUrl: String? = null
)
