package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Release-Metadaten einer App-Version: Versionscode, Versionsname, APK-Pfad,
 * optionale SHA-256-Pruefsumme und optionale Notizen.
 */
@Serializable
data class AppRelease(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val apk: String,
    val sha256: String? = null,
    val notes: String?  = null,
)
