package de.beltevia.media.ui

import kotlinx.serialization.Serializable

// Mail-Layout (aktuell und Standard), Logo-Flag und die Mail-Vorlagen.
@Serializable
internal data class MailCatalog(
    val layout: MailLayout = MailLayout(),
    val layout_default: MailLayout = MailLayout(),
    val has_logo: Boolean = false,
    val templates: List<MailTpl> = emptyList(),
)
