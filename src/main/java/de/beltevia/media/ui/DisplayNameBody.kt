package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Display-Namen ───────────────────────────────────────────────────────
@Serializable data class DisplayNameBody(@SerialName("display_name") val displayName: String?)
