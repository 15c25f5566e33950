package de.beltevia.media

/**
 * Which kind of device we're running on.
 */
enum class DeviceKind { PHONE, TABLET, DESKTOP }
