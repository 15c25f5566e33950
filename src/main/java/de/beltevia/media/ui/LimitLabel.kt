package de.beltevia.media.ui

/** Anzeige für ein Limit-Feld. */
internal fun limitLabel(n: Int?): String =
    when (n) { null -> "Standard"; -1 -> "unbegrenzt"; else -> n.toString() }
