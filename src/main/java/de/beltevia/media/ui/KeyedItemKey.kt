package de.beltevia.media.ui

// Bildet einen Listenindex über die `key`-Funktion auf den Schlüssel des Eintrags ab
class KeyedItemKey<T>(private val key: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    /**
     * An index outside items throws; key receives the entry itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
