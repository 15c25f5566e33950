package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/** Serialisierbarer Sperrzustand. */
@Serializable
data class LockIn(val locked: Boolean)
