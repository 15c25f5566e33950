/*
 * Carries a list of library ids, serialized under the key library_ids.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibraryIds(@SerialName("library_ids") val libraryIds: List<String>)
