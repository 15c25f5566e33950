package de.beltevia.media.ui

/** Liefert für jeden Eintrag null. */
internal val ImagesDialogNoKey: (String) -> Any? = { null }
