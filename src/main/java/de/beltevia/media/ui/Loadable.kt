package de.beltevia.media.ui

/** Daten plus Lade- und Fehlerzustand und eine Funktion zum Neuladen. */
class Loadable<T>(
    val data: T,
    val error: String?,
    val loading: Boolean,
    val reload: () -> Unit,
)
