/*
 * Serializable error payload whose detail may hold any JSON value or be absent.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiError(val detail: JsonElement? = null)
