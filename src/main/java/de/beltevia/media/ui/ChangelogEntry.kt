/*
 * Serializable changelog record where version code and name are required, while date, platforms
 * and changes fall back to empty values when the input omits them.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangelogEntry(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val date: String = "",
    val platforms: List<String> = emptyList(),
    val changes: List<String> = emptyList(),
)
