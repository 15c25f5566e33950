package de.beltevia.media.ui

/**
 * Yields null for every item, so no item gets an explicit key.
 */
private fun <T : Any> DefaultItemKey() = { item: T -> null }
