package de.beltevia.media

/** Random-Lauf: Library-Grenze + Gesehen-Filter + Schleife. */
data class RandomRun(val libraryId: String?, val unwatched: Boolean, val continuous: Boolean)
