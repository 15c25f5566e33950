package de.beltevia.media.api

/**
 * Statuses missing here are shown unchanged.
 */
val STATUS_LABEL = mapOf(
    "pending" to "offen",
    "approved" to "angenommen",
    "declined" to "abgelehnt",
    "available" to "verfügbar",
)

val IMPROVEMENT_LABEL = mapOf(
    "untertitel_de" to "Deutsche Untertitel",
    "untertitel_andere" to "Untertitel in anderer Sprache",
    "ton_de" to "Deutsche Tonspur",
    "ton_original" to "Originalton",
    "qualitaet" to "Bessere Bildqualität",
    "ton_qualitaet" to "Besserer Ton (z. B. 5.1)",
    "fehler" to "Datei fehlerhaft",
    "folgen" to "Fehlende Folgen",
    "sonstiges" to "Sonstiges",
)

/** Staffel-Auswahl als Text (null = ganze Serie, leer = künftige Staffeln, 0 = Specials). */
fun seasonText(seasons: List<Int>?): String = when {
    // The null check must precede isEmpty: null means the whole series, while an empty list means
    // future seasons.
    seasons == null -> "ganze Serie"
    seasons.isEmpty() -> "künftige Staffeln"
    else -> (if (seasons.size == 1) "Staffel " else "Staffeln ") +
        seasons.joinToString(", ") { if (it == 0) "Specials" else "$it" }
}

/** Status als Text; verfügbare Verbesserungswünsche gelten als erledigt. */
fun Wish.statusLabel(): String =
    if (!improvements.isNullOrEmpty() && status == "available") "erledigt"
    else STATUS_LABEL[status] ?: status

/** Worum geht es: Verbesserung → Art(en), Serie → Staffel(n), sonst nichts. */
fun Wish.what(): String? = when {
    // Improvements are checked before media type, so an improvement wish on a series shows its
    // improvement kinds, not seasons. Unknown kinds appear as their raw key.
    !improvements.isNullOrEmpty() ->
        "Verbesserung: " + improvements.joinToString(", ") { IMPROVEMENT_LABEL[it] ?: it }
    mediaType == "series" -> seasonText(seasons)
    else -> null
}
