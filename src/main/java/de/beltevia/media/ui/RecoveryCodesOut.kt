/*
 * Serializable holder for recovery codes; an absent codes field decodes as empty.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class RecoveryCodesOut(val codes: List<String> = emptyList())
