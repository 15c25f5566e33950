@file:JvmName("ApiKt")

package de.beltevia.media.api

const val DEFAULT_SERVER = "https://media.example"

const val SUPPORTED_API_VERSION = 1

/**
 * The same host appears with both schemes and bare, for exact matching.
 */
val LEGACY_SERVERS = setOf(
    "https://stream.example",
    "http://stream.example",
    "stream.example",
)
