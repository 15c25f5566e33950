/*
 * String values by key; callers write null to clear an entry.
 */
package de.beltevia.media

/** Tiny key/value store. */
interface KeyValueStore {
    operator fun get(key: String): String?
    operator fun set(key: String, value: String?)
}
