package de.beltevia.media.ui

/** Standard-Inhaltstyp der Einträge: immer null. */
internal object UserListItemNullKey : (Any?) -> Any? {
    /**
     * Gives null for every item, so all entries share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
