package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------- Mail-Template Wire Types ----------

@Serializable
data class MailTpl(
    val key: String,
    val name: String,
    val description: String = "",
    val placeholders: Map<String, String> = emptyMap(),
    @SerialName("has_link") val has_link: Boolean = false,
    val default: MailTplText = MailTplText(),
    val subject: String = "",
    val text: String = "",
    val button: String = "",
)
