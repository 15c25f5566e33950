/*
 * Serializable memory figures; either field may be omitted and then decodes as null.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable data class MemoryInfo(val total: Long? = null, val available: Long? = null)
