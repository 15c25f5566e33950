/*
 * Serializable snapshot of mail settings; every field has a default, so absent JSON keys still
 * decode, with configured as false.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable data class MailStatus(
  val configured: Boolean = false, val host: String = "", val port: Int = 0, val sender: String = ""
)
