/*
 * Serializable list detail, where a missing videos field decodes as an empty list.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class UserListDetail(
    val id: String,
    val name: String,
    val videos: List<ListVideo> = emptyList(),
)
