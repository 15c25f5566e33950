package de.beltevia.media.player

/** Welches Auswahl-Sheet aktuell offen ist. */
enum class Sheet { AUDIO, SUBTITLE, QUALITY }
