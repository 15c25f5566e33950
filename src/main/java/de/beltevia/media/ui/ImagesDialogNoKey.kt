package de.beltevia.media.ui

/** Liefert für jeden Eintrag null. */
private val ImagesDialogNoKey: (String) -> Any? = { null }
